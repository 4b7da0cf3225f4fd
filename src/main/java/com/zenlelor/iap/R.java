package com.zenlelor.iap;

public final class R {
    public static final class dimen {
        public static final int padding_large=0x7f050002;
        public static final int padding_medium=0x7f050001;
        public static final int padding_small=0x7f050000;
    }
    public static final class drawable {
        public static final int ic_action_search=0x7f020001;
        public static final int ic_launcher=0x7f020002;
        public static final int icon=0x7f020003;
    }
    public static final class id {
        public static final int exit_button=0x7f0a0002;
        public static final int menu_settings=0x7f0a0021;
        public static final int mrc_connecting_text=0x7f0a0010;
        public static final int progress_bar=0x7f0a000f;
        public static final int retry_button=0x7f0a0001;
        public static final int retry_text=0x7f0a0003;
    }
    public static final class layout {
        public static final int activity_empty=0x7f030000;
        public static final int main=0x7f030006;
        public static final int mrc_connecting_screen=0x7f030007;
        public static final int mrc_retry_screen=0x7f030008;
    }
    public static final class menu {
        public static final int activity_empty=0x7f090000;
    }
    public static final class string {
        public static final int BUTTON_OK=0x7f060004;
        public static final int IAP_PURCHASE_FAILED_CONTENT=0x7f060008;
        public static final int IAP_PURCHASE_FAILED_TITLE=0x7f060007;
        public static final int IAP_PURCHASE_SUCCESSFULL_CONTENT=0x7f06000a;
        public static final int IAP_PURCHASE_SUCCESSFULL_TITLE=0x7f060009;
        public static final int NETWORK_ERROR_CONTENT=0x7f060006;
        public static final int NETWORK_ERROR_TITLE=0x7f060005;
        public static final int app_name=0x7f060000;
        public static final int buyfullgame_description=0x7f06001f;
        public static final int buyfullgame_price=0x7f060020;
        public static final int buyfullgame_title=0x7f06001e;
        public static final int dlg_msg_payment_cancelled=0x7f06001a;
        public static final int dlg_msg_payment_success=0x7f060013;
        public static final int dlg_title_payment_cancelled=0x7f060019;
        public static final int dlg_title_payment_error=0x7f060014;
        public static final int dlg_title_payment_success=0x7f060012;
        public static final int dlg_title_samsungaccount_authentication=0x7f06001b;
        public static final int hello_world=0x7f060001;
        public static final int in_app_purchase=0x7f06000b;
        public static final int invalid_iap_package=0x7f060016;
        public static final int menu_settings=0x7f060002;
        public static final int msg_authentication_has_been_cancelled=0x7f06001c;
        public static final int msg_failed_to_initialize_iap=0x7f06000f;
        public static final int msg_failed_to_load_list_of_product=0x7f060010;
        public static final int msg_failed_to_load_list_of_purchase=0x7f060011;
        public static final int msg_iap_is_not_installed=0x7f06000c;
        public static final int msg_iap_service_bind_failed=0x7f060017;
        public static final int msg_iap_upgrade_is_requred=0x7f06000e;
        public static final int msg_invalid_purchase=0x7f060015;
        public static final int msg_item_owned=0x7f06001d;
        public static final int msg_payment_was_not_processed_successfully=0x7f060018;
        public static final int title_activity_empty=0x7f060003;
        public static final int waiting_ing=0x7f06000d;
    }
    public static final class style {
        public static final int AppTheme=0x7f070000;
    }
    public static final class xml {
        public static final int iap_products=0x7f040000;
        public static final int iap_settings=0x7f040001;
    }
}
