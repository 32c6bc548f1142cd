package com.zalnevia.nftwidget.ui

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.zalnevia.nftwidget.Prefs
import com.zalnevia.nftwidget.R
import com.zalnevia.nftwidget.data.XrplClient

/**
 * Launcher screen: explains how to add the widget and keeps the default wallet address, which
 * fills in a new widget's first address.
 */
class MainActivity : Activity() {

    private lateinit var addressInput: EditText
    private lateinit var addressError: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        addressInput = requireViewById(R.id.main_address_input)
        addressError = requireViewById(R.id.main_address_error)
        addressInput.setText(Prefs.getDefaultAddress(this))
        requireViewById<Button>(R.id.main_save_address).setOnClickListener { saveAddress() }
    }

    private fun saveAddress() {
        val address = addressInput.text.toString().trim()
        val error = when {
            address.isEmpty() -> R.string.main_address_error_empty
            !XrplClient.isValidAddress(address) -> R.string.main_address_error_format
            else -> null
        }
        if (error != null) {
            addressError.setText(error)
            addressError.visibility = View.VISIBLE
            return
        }
        Prefs.setDefaultAddress(this, address)
        addressError.visibility = View.GONE
        Toast.makeText(this, R.string.main_address_saved, Toast.LENGTH_SHORT).show()
    }
}
