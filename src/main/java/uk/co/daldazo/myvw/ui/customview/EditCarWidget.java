/*
 * Builds a vertical form in code: a car picker, four text fields, two option spinners that each
 * start with a "please select" entry, and an error line. bind loads the user's cars from
 * CarDaoImpl and fills the picker in the same order as mCars, so spinner positions index that
 * list. It then calls setCar to copy the chosen car's details into the fields. Edits stay in the
 * views until getCar or isErrorInCarDetails runs applyEdits, which writes them back into the shown
 * car's CarDetails, and only while the widget is visible.
 */
package uk.co.daldazo.myvw.ui.customview;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.db.dao.CarDaoImpl;
import uk.co.daldazo.myvw.model.cars.CarDetails;
import uk.co.daldazo.myvw.model.cars.OwnedCar;
import uk.co.daldazo.myvw.ui.utils.FormValidator;

/**
 * Inline car editor of the service booking vehicle step: picks another of the user's cars and edits
 * the details the booking needs (model, derivative, year, engine capacity, fuel type, transmission).
 */
public class EditCarWidget extends LinearLayout {

    /**
     * Only BOOK_SERVICE exists; bind shows the car picker for it only when the user has more than
     * one car.
     */
    public enum EditCarWidgetType {
        BOOK_SERVICE
    }

    /**
     * Once a listener is set, picking another car only notifies it; the form changes only if the
     * listener then calls setCar or bind.
     */
    public interface OnCarChangedListener {
        void onCarChanged(OwnedCar car);
    }

    private VWFormSpinner mCarSpinner;
    private VWFormInputField mModelField;
    private VWFormInputField mDerivativeField;
    private VWFormInputField mYearField;
    private VWFormInputField mEngineCapacityField;
    private VWFormSpinner mFuelTypeSpinner;
    private VWFormSpinner mTransmissionSpinner;
    private TextView mErrorView;

    /**
     * Index i of this list is position i of mCarSpinner, which onCarSelected and indexOf rely on.
     */
    private List<OwnedCar> mCars = new ArrayList<>();
    /**
     * "Please select" sits at index 0 of both option lists, so position 0 reads back as a null
     * fuel type or transmission.
     */
    private List<String> mFuelTypes;
    private List<String> mTransmissions;
    /**
     * applyEdits writes into this object's CarDetails in place, so anyone holding the same car
     * sees the edits.
     */
    private OwnedCar mCar;
    private OnCarChangedListener mListener;

    public EditCarWidget(Context context) {
        super(context);
        init();
    }

    public EditCarWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EditCarWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Rows are added in call order, so the form reads car, model, derivative, year, engine
     * capacity, fuel type, transmission, then the error line.
     */
    private void init() {
        Context context = getContext();
        setOrientation(VERTICAL);

        mCarSpinner = addSpinner(R.string.edit_car_select_car);
        mModelField = addField(R.string.edit_car_model, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, FormValidator.MAX_FIELD_LENGTH);
        mDerivativeField = addField(R.string.edit_car_derivative, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, FormValidator.MAX_FIELD_LENGTH);
        // Four digits at most, e.g. "2015".
        mYearField = addField(R.string.edit_car_year, InputType.TYPE_CLASS_NUMBER, 4);
        mEngineCapacityField = addField(R.string.engine_capacity, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, FormValidator.MAX_ENGINE_SIZE_LENGTH);

        mFuelTypes = withPleaseSelect(getResources().getStringArray(R.array.arr_fuel_type_spinner));
        mFuelTypeSpinner = addSpinner(R.string.fuel_type);
        mFuelTypeSpinner.setAdapter(createAdapter(mFuelTypes));
        mTransmissions = withPleaseSelect(getResources().getStringArray(R.array.arr_transmission_type_spinner));
        mTransmissionSpinner = addSpinner(R.string.transmission);
        mTransmissionSpinner.setAdapter(createAdapter(mTransmissions));

        mErrorView = VWFormInputField.createErrorView(context);
        addView(mErrorView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // setSelection in setCar can fire this listener as well; onCarSelected ignores the car
        // already shown, so that does not loop back.
        mCarSpinner.getSpinner().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                onCarSelected(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private VWFormInputField addField(int labelResId, int inputType, int maxLength) {
        VWFormInputField field = new VWFormInputField(getContext());
        field.setLabel(getContext().getString(labelResId));
        field.getEditText().setInputType(inputType);
        // Replaces any existing filters with this single length limit.
        field.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        addView(field, createRowParams());
        return field;
    }

    private VWFormSpinner addSpinner(int labelResId) {
        VWFormSpinner spinner = new VWFormSpinner(getContext());
        spinner.getLabelView().setText(labelResId);
        addView(spinner, createRowParams());
        return spinner;
    }

    private LayoutParams createRowParams() {
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.bottomMargin = VWFormInputField.dpToPx(getContext(), 12);
        return params;
    }

    /**
     * A resource array {A, B} becomes {please select, A, B}, so each value's spinner position is
     * its array index plus one.
     */
    private List<String> withPleaseSelect(String[] values) {
        List<String> list = new ArrayList<>();
        list.add(getContext().getString(R.string.please_select));
        list.addAll(Arrays.asList(values));
        return list;
    }

    private ArrayAdapter<String> createAdapter(List<String> items) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.vw_spinner_item, items);
        adapter.setDropDownViewResource(R.layout.vw_spinner_dropdown_item);
        return adapter;
    }

    public void setOnCarChangedListener(OnCarChangedListener listener) {
        mListener = listener;
    }

    /**
     * Loads the user's cars and shows the given one.
     */
    public void bind(String carId, EditCarWidgetType type) {
        // A null result from the DAO is treated as no cars.
        List<OwnedCar> cars = CarDaoImpl.getInstance().getCars(OwnedCar.class).proceed();
        mCars = cars != null ? cars : new ArrayList<OwnedCar>();
        List<String> names = new ArrayList<>();
        for (OwnedCar car : mCars) {
            names.add(car.getDisplayName());
        }
        mCarSpinner.setAdapter(createAdapter(names));
        // A hidden picker still holds the adapter, so setCar can keep its selection in step.
        mCarSpinner.setVisibility(type == EditCarWidgetType.BOOK_SERVICE && mCars.size() > 1 ? VISIBLE : GONE);
        // If no car matches the id, mCar becomes null and getCar returns null.
        setCar(CarDaoImpl.getInstance().getCarById(OwnedCar.class, carId).proceed());
    }

    /**
     * Shows the given car and its details.
     */
    public void setCar(OwnedCar car) {
        mCar = car;
        mErrorView.setVisibility(GONE);
        if (car == null) {
            return;
        }
        // A car missing from the loaded list (index -1) leaves the picker where it was.
        int index = indexOf(car.getId());
        if (index >= 0) {
            mCarSpinner.setSelection(index);
        }
        CarDetails details = car.getCarDetails();
        if (details == null) {
            mModelField.setText("");
            mDerivativeField.setText("");
            mYearField.setText("");
            mEngineCapacityField.setText("");
            mFuelTypeSpinner.setSelection(0);
            mTransmissionSpinner.setSelection(0);
            return;
        }
        mModelField.setText(details.getModel());
        mDerivativeField.setText(details.getDerivative());
        mYearField.setText(details.getYear());
        mEngineCapacityField.setText(details.getEngineCapacity());
        // indexOf gives -1 for a value not in the list, such as null or an unlisted fuel type; max
        // turns that into 0, the please select entry, and a later applyEdits stores null.
        mFuelTypeSpinner.setSelection(Math.max(0, mFuelTypes.indexOf(details.getFuelType())));
        mTransmissionSpinner.setSelection(Math.max(0, mTransmissions.indexOf(details.getTransmission())));
    }

    /**
     * @return the shown car with the edited details, or null if there is none
     */
    public OwnedCar getCar() {
        applyEdits();
        return mCar;
    }

    /**
     * Validates the edited details and shows an error if they are not complete.
     *
     * @return true if the car details are not valid
     */
    public boolean isErrorInCarDetails() {
        // A hidden widget or a missing car never reports an error, so a form that hides the editor
        // is not blocked by it.
        if (getVisibility() != VISIBLE || mCar == null) {
            return false;
        }
        applyEdits();
        // The edits are applied first, so the check sees what is typed now rather than the stored
        // values.
        boolean isError = !FormValidator.isValidCarDetails(mCar.getCarDetails());
        mErrorView.setText(R.string.please_verify_your_vehicle_details);
        mErrorView.setVisibility(isError ? VISIBLE : GONE);
        return isError;
    }

    /**
     * Copies the edited values into the car details; only while the editor is shown.
     */
    private void applyEdits() {
        // While hidden, the stored details are left as loaded, so getCar returns the car
        // unchanged.
        if (getVisibility() != VISIBLE || mCar == null) {
            return;
        }
        CarDetails details = mCar.getCarDetails();
        if (details == null) {
            // A car without details gets a new CarDetails tied to its id, so the edits have
            // somewhere to go.
            details = new CarDetails();
            details.setCarId(mCar.getId());
            mCar.setCarDetails(details);
        }
        // Values are trimmed, so a field of spaces is saved as an empty string.
        details.setModel(mModelField.getText().trim());
        details.setDerivative(mDerivativeField.getText().trim());
        details.setYear(mYearField.getText().trim());
        details.setEngineCapacity(mEngineCapacityField.getText().trim());
        int fuelType = mFuelTypeSpinner.getSpinner().getSelectedItemPosition();
        details.setFuelType(fuelType > 0 ? mFuelTypes.get(fuelType) : null);
        int transmission = mTransmissionSpinner.getSpinner().getSelectedItemPosition();
        details.setTransmission(transmission > 0 ? mTransmissions.get(transmission) : null);
    }

    private void onCarSelected(int position) {
        // Ignores positions outside mCars, including the -1 a spinner can report for no selection.
        if (position < 0 || position >= mCars.size()) {
            return;
        }
        OwnedCar selected = mCars.get(position);
        // Picking the car already shown, including the selection that setCar makes itself, does
        // nothing.
        if (mCar != null && selected.getId() != null && selected.getId().equals(mCar.getId())) {
            return;
        }
        if (mListener != null) {
            mListener.onCarChanged(selected);
        } else {
            setCar(selected);
        }
    }

    /**
     * Linear search that skips cars with a null id; returns -1 when no car matches.
     */
    private int indexOf(String carId) {
        for (int i = 0; i < mCars.size(); i++) {
            if (mCars.get(i).getId() != null && mCars.get(i).getId().equals(carId)) {
                return i;
            }
        }
        return -1;
    }
}
