/*
 * Groups numeric event ids into categories. getEventForId returns the first constant whose id list
 * contains the id, e.g. 7 gives SERVICE, and null for an id none lists.
 */
package uk.co.daldazo.myvw.enums;

public enum PolkEvent {
    WORK_ITEMS(5, 6, 14, 15, 17, 18, 55),
    SERVICE(3, 7, 19),
    MOT(4, 16),
    DEFERRED(99);

    private int[] eventId;
    PolkEvent(int ... event){
        eventId = event;
    }

    public static PolkEvent getEventForId(int id){
        for (PolkEvent event:PolkEvent.values()) {
            for(int i:event.eventId){
                if(i == id){
                    return event;
                }
            }
        }
        return null;
    }

}
