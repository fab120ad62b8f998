package uk.co.daldazo.myvw.notification;

/**
 * Kinds of local reminders. Persisted by name, so the constants must not be renamed.
 */
public enum LocalNotificationType {
    /** A booked service is coming up. */
    UPCOMING_SERVICE,
    /** Recommended work (after sales polk) is due. */
    CAR_HEALTH_RECOMMENDED,
    /** The car's service (after sales polk) is due. */
    CAR_HEALTH_SERVICE,
    /** The service plan is ending; the message holds one %d for the days to go. */
    SERVICE_PLAN,
    /** The MOT is due; the message holds one %d for the days to go. */
    CAR_HEALTH_MOT
}
