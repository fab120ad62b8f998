/*
 * Plain holder pairing a list of cars with a string-to-string image map; it has no ORMLite
 * annotations and no logic beyond its accessors.
 */
package uk.co.daldazo.myvw.model.cars;

import java.util.List;
import java.util.Map;

public class CarsListData {

    private List<Car> cars;


    private Map<String, String> images;



    /**
     * setters

     */

    public void setCars(List<Car> cars) {
        this.cars = cars;
    }

    public void setImages(Map<String, String> images) {
        this.images = images;
    }

    /**
     * getters
     */
    public List<Car> getCars() {
        return cars;
    }

    public Map<String, String> getImages() {
        return images;
    }

}
