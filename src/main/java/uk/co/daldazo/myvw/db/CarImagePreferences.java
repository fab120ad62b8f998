/*
 * Keeps string values in a private preferences file of its own, keyed by strings such as those
 * built by getCarImageKey. Every method opens that file through the VolkswagenApp instance, so the
 * application object must exist before any call. Writes use commit, so they are finished when the
 * method returns.
 */
package uk.co.daldazo.myvw.db;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import uk.co.daldazo.myvw.VolkswagenApp;
import uk.co.daldazo.myvw.enums.CarTypes;

public class CarImagePreferences {
    private static final String CAR_IMAGES_PREF = "uk.co.daldazo.myvw.vw_car_images.pref";

    private static CarImagePreferences instance;

    private CarImagePreferences() {}

    /**
     * Created on the first call. The object holds no state beyond the file name, so each method
     * reads the file fresh.
     */
    public static CarImagePreferences getInstance() {
        if (instance == null) {
            instance = new CarImagePreferences();
        }
        return instance;
    }

    public String get(String key) {
        final SharedPreferences pref = VolkswagenApp.getInstance()
                .getSharedPreferences(CAR_IMAGES_PREF, Context.MODE_PRIVATE);
        return pref.getString(key, null);
    }

    public Map<String, String> get() {
        final SharedPreferences pref = VolkswagenApp.getInstance()
                .getSharedPreferences(CAR_IMAGES_PREF, Context.MODE_PRIVATE);
        return (Map<String, String>) pref.getAll();
    }

    public void save(final String path, final String fileName) {
        final SharedPreferences pref = VolkswagenApp.getInstance()
                .getSharedPreferences(CAR_IMAGES_PREF, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = pref.edit();
        editor.putString(path, fileName);
        editor.commit();
    }

    /**
     * All entries go into one editor and one commit, so they are written together. Keys already
     * present are overwritten and other keys are left as they are.
     */
    public void save(final Map<String, String> image) {
        final SharedPreferences pref = VolkswagenApp.getInstance()
                .getSharedPreferences(CAR_IMAGES_PREF, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = pref.edit();
        for (Map.Entry<String, String> entry : image.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.commit();
    }

    public void clear() {
        final SharedPreferences pref = VolkswagenApp.getInstance()
                .getSharedPreferences(CAR_IMAGES_PREF, Context.MODE_PRIVATE);
        pref.edit().clear().commit();
    }

    /**
     * With model "Golf GTI" the spaces become dashes. If CarTypes knows category, the result is
     * category plus "_golf-gti" in lower case; otherwise it is "Golf-GTI" with its case kept. A
     * null model gives null.
     */
    public String getCarImageKey(final String model, final String category) {
        if (model == null) {
            return null;
        }
        final String modelForFileName = model.replace(" ", "-");
        if (CarTypes.getTypeByName(category) == null) {
            return modelForFileName;
        }
        return (category + "_" + modelForFileName).toLowerCase();
    }
}
