package com.zalnevia.nftwidget;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f05005f;
        public static int rvr_accent = 0x7f0502fa;
        public static int rvr_background = 0x7f0502fb;
        public static int rvr_surface = 0x7f0502fc;
        public static int rvr_text_primary = 0x7f0502fd;
        public static int rvr_text_secondary = 0x7f0502fe;
        public static int rvr_yellow = 0x7f0502ff;
        public static int widget_item_label_scrim = 0x7f05030c;

        private color() {}
    }

    public static final class drawable {
        public static int ic_notify_refresh = 0x7f070097;
        public static int widget_background = 0x7f0700e5;
        public static int widget_item_label_scrim = 0x7f0700e6;
        public static int widget_nav_button_bg = 0x7f0700e7;
        public static int widget_preview = 0x7f0700e8;

        private drawable() {}
    }

    public static final class id {
        public static int configure_add_wallet = 0x7f08006b;
        public static int configure_address_rows = 0x7f08006c;
        public static int configure_collections_header = 0x7f08006d;
        public static int configure_collections_list = 0x7f08006e;
        public static int configure_collections_select_row = 0x7f08006f;
        public static int configure_display_options_section = 0x7f080070;
        public static int configure_error = 0x7f080071;
        public static int configure_first_time_hint = 0x7f080072;
        public static int configure_grid_view = 0x7f080073;
        public static int configure_link_dashboard = 0x7f080074;
        public static int configure_link_discord = 0x7f080075;
        public static int configure_link_instagram = 0x7f080076;
        public static int configure_link_twitter = 0x7f080077;
        public static int configure_link_website = 0x7f080078;
        public static int configure_links_section = 0x7f080079;
        public static int configure_maus_hint = 0x7f08007a;
        public static int configure_progress_bar = 0x7f08007b;
        public static int configure_refresh_now = 0x7f08007c;
        public static int configure_save = 0x7f08007d;
        public static int configure_select_all = 0x7f08007e;
        public static int configure_shuffle_collections = 0x7f08007f;
        public static int configure_shuffle_gated_hint = 0x7f080080;
        public static int configure_status = 0x7f080081;
        public static int configure_status_card = 0x7f080082;
        public static int configure_unselect_all = 0x7f080083;
        public static int main_address_error = 0x7f0800ef;
        public static int main_address_input = 0x7f0800f0;
        public static int main_save_address = 0x7f0800f1;
        public static int widget_empty = 0x7f0801dc;
        public static int widget_flipper = 0x7f0801dd;
        public static int widget_grid_image_0 = 0x7f0801de;
        public static int widget_grid_image_1 = 0x7f0801df;
        public static int widget_grid_image_2 = 0x7f0801e0;
        public static int widget_grid_image_3 = 0x7f0801e1;
        public static int widget_item_image = 0x7f0801e2;
        public static int widget_item_name = 0x7f0801e3;
        public static int widget_next = 0x7f0801e4;
        public static int widget_prev = 0x7f0801e5;
        public static int widget_root = 0x7f0801e6;
        public static int widget_settings = 0x7f0801e7;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        public static int activity_widget_configure = 0x7f0b001d;
        public static int widget_nft_grid_item = 0x7f0b006d;
        public static int widget_nft_item = 0x7f0b006e;
        public static int widget_nft_slideshow = 0x7f0b006f;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;
        public static int ic_launcher_round_foreground = 0x7f0d0003;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;
        public static int configure_add_wallet = 0x7f0f002f;
        public static int configure_address_hint = 0x7f0f0030;
        public static int configure_cache_cleared = 0x7f0f0031;
        public static int configure_checking_maus = 0x7f0f0032;
        public static int configure_error_empty = 0x7f0f0033;
        public static int configure_error_format = 0x7f0f0034;
        public static int configure_first_time_hint = 0x7f0f0035;
        public static int configure_grid_view = 0x7f0f0036;
        public static int configure_hide_collections_header = 0x7f0f0037;
        public static int configure_link_dashboard = 0x7f0f0038;
        public static int configure_link_discord = 0x7f0f0039;
        public static int configure_link_instagram = 0x7f0f003a;
        public static int configure_link_twitter = 0x7f0f003b;
        public static int configure_link_website = 0x7f0f003c;
        public static int configure_links_header = 0x7f0f003d;
        public static int configure_logo_desc = 0x7f0f003e;
        public static int configure_maus_hint = 0x7f0f003f;
        public static int configure_refresh_now = 0x7f0f0040;
        public static int configure_remove_wallet_desc = 0x7f0f0041;
        public static int configure_save = 0x7f0f0042;
        public static int configure_select_all = 0x7f0f0043;
        public static int configure_shuffle_collections = 0x7f0f0044;
        public static int configure_shuffle_gated_hint = 0x7f0f0045;
        public static int configure_status_failed = 0x7f0f0046;
        public static int configure_status_last_updated = 0x7f0f0047;
        public static int configure_status_never = 0x7f0f0048;
        public static int configure_status_refreshing = 0x7f0f0049;
        public static int configure_status_refreshing_progress = 0x7f0f004a;
        public static int configure_title = 0x7f0f004b;
        public static int configure_unselect_all = 0x7f0f004c;
        public static int main_address_error_empty = 0x7f0f0065;
        public static int main_address_error_format = 0x7f0f0066;
        public static int main_address_hint = 0x7f0f0067;
        public static int main_address_saved = 0x7f0f0068;
        public static int main_body = 0x7f0f0069;
        public static int main_save_address = 0x7f0f006a;
        public static int main_title = 0x7f0f006b;
        public static int widget_description = 0x7f0f00cc;
        public static int widget_empty_loading = 0x7f0f00cd;
        public static int widget_empty_no_address = 0x7f0f00ce;
        public static int widget_empty_none_found = 0x7f0f00cf;
        public static int widget_item_image_desc = 0x7f0f00d0;
        public static int widget_next_desc = 0x7f0f00d1;
        public static int widget_prev_desc = 0x7f0f00d2;
        public static int widget_settings_desc = 0x7f0f00d3;

        private string() {}
    }

    public static final class style {
        public static int Theme_RvrNftWidget = 0x7f100274;
        public static int Theme_RvrNftWidget_Transparent = 0x7f100275;
        public static int Theme_RvrNftWidget_WidgetContainer = 0x7f100276;

        private style() {}
    }

    public static final class xml {
        public static int nft_widget_info = 0x7f120000;

        private xml() {}
    }
}
