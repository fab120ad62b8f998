/*
 * Sorts a target date into ordered urgency states by how far ahead of now it lies, each state
 * holding a display colour resolved when the enum loads. getDatesState tests years, then months,
 * weeks and days, and takes the first positive gap. It then writes that gap and per-state values
 * from the caller's arrays onto the shared constant, so each call overwrites what earlier callers
 * read.
 */
package uk.co.daldazo.myvw.enums;

import java.util.Date;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.VolkswagenApp;
import uk.co.daldazo.myvw.util.DateUtils;

public enum PolkState {

    YEAR_AHEAD(R.color.health_green),

    MORE_THAN_THREE_MONTHS_AHEAD(R.color.health_green),

    MONTH_AHEAD(R.color.health_amber),

    WEEKS_AHEAD(R.color.health_amber),

    DAYS_AHEAD(R.color.health_amber),

    TODAY(R.color.health_red),

    LATE(R.color.health_red);

    public int color;

    public int diff;

    public int[] data;

    PolkState(int colorResId){
        // The application instance must exist before this enum is first used, since every constant
        // resolves its colour here.
        color = VolkswagenApp.getInstance().getResources().getColor(colorResId);
    }

    public static PolkState getDatesState(Date date, Date now, int[]... data){

        PolkState polkState;
        int diff;

        diff = DateUtils.getDiffInYears(date, now);
        if (diff > 0){
            polkState = YEAR_AHEAD;
        } else {
            diff = DateUtils.getDiffInMonths(date, now);
            // A gap of 5 months gives MORE_THAN_THREE_MONTHS_AHEAD, while exactly 3 months falls
            // through to MONTH_AHEAD.
            if (diff > 3){
                polkState = MORE_THAN_THREE_MONTHS_AHEAD;
            } else {
                diff = DateUtils.getDiffInMonths(date, now);
                if (diff > 0) {
                    polkState = MONTH_AHEAD;
                } else {
                    diff = DateUtils.getDiffInWeeks(date, now);
                    if (diff > 0) {
                        polkState = WEEKS_AHEAD;
                    } else {
                        diff = DateUtils.getDiffInDays(date, now);
                        if (diff > 0) {
                            polkState = DAYS_AHEAD;
                        } else {
                            diff = DateUtils.getDiffInDays(date, now);
                            if (diff == 0) {
                                polkState = TODAY;
                            } else {
                                // Past dates report a gap of 0 rather than a negative count.
                                diff = 0;
                                polkState = LATE;
                            }
                        }
                    }
                }
            }
        }

        // Each array is indexed by declaration order, so YEAR_AHEAD reads index 0 and LATE reads
        // index 6; a five-entry array gives LATE index 4.
        int resPosition = polkState.ordinal();
        if (data.length > 0) {
            polkState.data = new int[data.length];
            for (int k = 0; k < data.length; k++) {
                // Shorter arrays have no separate values for the last states (LATE, then TODAY); fall back to their last entry
                polkState.data[k] = data[k][Math.min(resPosition, data[k].length - 1)];
            }
        }

        polkState.diff = diff;

        return polkState;
    }

}
