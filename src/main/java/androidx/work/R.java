package androidx.work;

/**
 * The one resource of work-runtime that it reads at run time; the app's build does not merge
 * library resources, so it is defined in res/values/work.xml and fixed at this id in public.xml.
 */
public final class R {
    private R() {}

    public static final class bool {
        public static int workmanager_test_configuration = 0x7f020000;

        private bool() {}
    }
}
