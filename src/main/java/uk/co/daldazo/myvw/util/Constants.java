/*
 * Gathers string key names that classes share, so a value written under one name can be read back
 * under the same name; as interface fields they are implicitly public static final and can be used
 * through Constants or by implementing it.
 */
package uk.co.daldazo.myvw.util;

/**
 * Stores general constants that can be shared between other classes
 */
public interface Constants {

    String KEY_CAR_ID = "_carId";

    String KEY_CAR_DISPLAY_NAME = "_carDisplayName";

    String KEY_DEALER_ID = "_dealerId";

    String KEY_CAR_MODEL = "_carModel";

    String KEY_USER_ID = "_userId";

    String KEY_OWNER_NOT_RECOGNISED = "_key_owner_not_recognised";

    String KEY_CAR_STATUS = "_carStatus";

    String TARGET_FRAGMENT = "_target_fragment";

    String KEY_ACTIVITY_INTENT = "_activityIntent";

    String KEY_DBG_VIN_MATCH = "_dbgVinMatch";

    String KEY_INSPECTION_SUBMITTED = "_inspectionSubmitted";

    String KEY_INSPECTION_ID = "_inspectionId";

    String KEY_ORDER_NUMBER = "_orderNumber";

    String KEY_SERVICE_ID = "_serviceId";

    String KEY_SERVICE_STATUS = "_key_Service_status";

    /**
     * From here down the keys drop the leading underscore, except the two web keys, so each
     * spelling must be copied exactly rather than inferred from the others.
     */
    String KEY_HAS_DBGID_ERRORS = "has_dbg_id_errors";

    String KEY_REFRESH_BOOKING_STATE = "refresh_booking";

    String KEY_HERO_IMAGE_URL = "hero_image_url";
    String KEY_HERO_IMAGE_BACKGROUND_COLOR = "hero_image_background";
    String KEY_WEB_TITLE = "_web_title";
    String KEY_WEB_URL = "_web_url";

}
