/*
 * Departments, each with a numeric id, a drawable resource and a string resource. getService maps
 * an id back to its constant. The ids are neither sequential nor in declaration order, and
 * GTE_SALES reuses the new-cars drawable.
 */
package uk.co.daldazo.myvw.enums;

import uk.co.daldazo.myvw.R;

public enum DepartmentTypes {

    BODYSHOP(6, R.drawable.ic_retailer_bodyshop, 0),

    ELECTRIC_VEHICLES(0, R.drawable.ic_retailer_electric_vehicles, 0),

    FLEET(5, R.drawable.ic_retailer_fleet, 0),

    MOTABILITY(11, R.drawable.ic_retailer_motability, 0),

    NEW_CARS(8, R.drawable.ic_retailer_new_cars, 0),

    PARTS(7, R.drawable.ic_retailer_parts, 0),

    SERVICING(2, R.drawable.ic_retailer_servicing, 0),

    USED_CAR(9, R.drawable.ic_retailer_used_car, 0),

    MOT(1, R.drawable.ic_retailer_mot, R.string.mot),

    GTE_SALES(14, R.drawable.ic_retailer_new_cars, 0),

    SMALL_BUSINESS(13, R.drawable.ic_retailer_small_business, 0);


    /**
     * Lookup key for getService, e.g. 2 gives SERVICING and 0 gives ELECTRIC_VEHICLES.
     */
    private int id;

    private int drawableRes;

    /**
     * 0 for every constant except MOT, which alone carries a string resource.
     */
    private int stringRes;

    DepartmentTypes(int id, int drawableRes, int stringRes) {
        this.id = id;
        this.drawableRes = drawableRes;
        this.stringRes = stringRes;
    }

    public int getId() {
        return id;
    }

    public int getDrawableRes() {
        return drawableRes;
    }

    public int getStringRes() {
        return stringRes;
    }

    /**
     * Linear scan over the constants that returns null for an id none of them carries, e.g. 3.
     */
    public static DepartmentTypes getService(int id) {
        for (DepartmentTypes serviceEnum : DepartmentTypes.values()) {
            if (serviceEnum.id == id) {
                return serviceEnum;
            }
        }
        return null;
    }
}
