package com.talvoro.just;

/**
 * Resource ids of the app.
 */
public final class AppResources {

    private AppResources() {}

    public static final class array {
        private array() {}

        public static int doh_providers = 2130903040;

        public static int pinned_ips = 2130903041;

        public static int plain_dns_servers = 2130903042;

        public static int proxy_host_patterns = 2130903043;

        public static int resolution_strategies = 2130903044;
    }

    public static final class bool {
        private bool() {}

        public static int asset_serving_enabled = 2131034114;

        public static int resolution_enabled = 2131034115;

        public static int validate_tls = 2131034116;
    }

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 2131099719;

        public static int ic_launcher_background_color = 2131099720;

        public static int notification_color = 2131099734;

        public static int primary_color = 2131099736;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_foreground = 2131230836;

        public static int ic_launcher_monochrome = 2131230837;

        public static int ic_notification = 2131230838;

        public static int icon_foreground = 2131230840;
    }

    public static final class integer {
        private integer() {}

        public static int cache_ttl_ms = 2131361794;

        public static int connect_timeout_ms = 2131361797;

        public static int happy_eyeballs_stagger_ms = 2131361800;

        public static int max_rescue_attempts = 2131361801;

        public static int overall_race_deadline_ms = 2131361802;

        public static int resolve_timeout_ms = 2131361803;

        public static int system_first_grace_ms = 2131361805;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131492892;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;

        public static int ic_launcher_round = 2131558401;
    }

    public static final class raw {
        private raw() {}

        public static int achievement = 2131623936;

        public static int correct_answer = 2131623937;

        public static int notknow_answer = 2131623939;

        public static int wrong_answer = 2131623940;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131689500;

        public static int custom_url_scheme = 2131689527;

        public static int gcm_defaultSenderId = 2131689532;

        public static int google_api_key = 2131689533;

        public static int google_app_id = 2131689534;

        public static int google_crash_reporting_api_key = 2131689535;

        public static int google_storage_bucket = 2131689536;

        public static int package_name = 2131689538;

        public static int project_id = 2131689539;

        public static int still_offline_message = 2131689542;

        public static int title_activity_main = 2131689543;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131755013;

        public static int AppTheme_NoActionBar = 2131755014;
    }

    public static final class xml {
        private xml() {}

        public static int config = 2131886080;

        public static int file_paths = 2131886081;

        public static int network_security_config = 2131886083;
    }
}
