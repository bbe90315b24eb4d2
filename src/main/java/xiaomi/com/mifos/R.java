package xiaomi.com.mifos;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 2131099760;
        public static int ic_notification_background = 2131099761;
        public static int zhihu_bottom_toolbar_apply = 2131100538;
        public static int zhihu_bottom_toolbar_preview = 2131100539;
        public static int zhihu_item_checkCircle_backgroundColor = 2131100540;
        public static int zhihu_preview_bottom_toolbar_apply = 2131100541;
        public static int zhihu_primary = 2131100542;
        public static int zhihu_primary_dark = 2131100543;

        private color() {
        }
    }

    public static final class drawable {
        public static int attendance_overlay = 2131230844;
        public static int camera_capture_button_layered_background = 2131230855;
        public static int circle_grey = 2131230856;
        public static int circle_white = 2131230857;
        public static int close_24 = 2131230858;
        public static int done_24 = 2131230885;
        public static int ic_launcher_foreground = 2131230904;
        public static int ic_notification = 2131230913;
        public static int launch_background = 2131230915;
        public static int mismart_logo = 2131230937;
        public static int round_cached_24 = 2131231076;
        public static int rounded_background = 2131231077;

        private drawable() {
        }
    }

    public static final class id {
        public static int cameraImagePreviewView = 2131296391;
        public static int captureButton = 2131296398;
        public static int captureImageConstraintLayout = 2131296399;
        public static int closeButton = 2131296421;
        public static int confirmImageButton = 2131296427;
        public static int confirmImageConstraintLayout = 2131296428;
        public static int discardImageButton = 2131296468;
        public static int face_layer = 2131296503;
        public static int previewView = 2131296757;
        public static int rootCameraView = 2131296778;
        public static int rootImagePreviewView = 2131296779;
        public static int switchCameraButton = 2131296867;
        public static int topBlackView = 2131296909;
        public static int topBlackView2 = 2131296910;
        public static int topMessageContainer = 2131296911;
        public static int topMessageText = 2131296912;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_ai_camera = 2131492892;
        public static int activity_login = 2131492893;
        public static int image_preview_layout = 2131492921;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int xiaomi_ring = 2131820546;

        private raw() {
        }
    }

    public static final class string {
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131886167;
        public static int default_web_client_id = 2131886189;
        public static int firebase_database_url = 2131886219;
        public static int gcm_defaultSenderId = 2131886229;
        public static int google_api_key = 2131886232;
        public static int google_app_id = 2131886233;
        public static int google_crash_reporting_api_key = 2131886235;
        public static int google_storage_bucket = 2131886237;
        public static int project_id = 2131886485;

        private string() {
        }
    }

    public static final class style {
        public static int LaunchTheme = 2131951914;
        public static int Theme_AppCompat_NoActionBar_StatusBarVisible = 2131952253;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2132082688;
        public static int file_provider_paths = 2132082689;
        public static int network_security_config = 2132082693;

        private xml() {
        }
    }
}
