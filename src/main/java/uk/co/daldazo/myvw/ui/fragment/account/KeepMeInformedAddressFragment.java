/*
 * Address step of the keep-me-informed flow. It fills an address widget from the stored profile
 * and provides the hooks declared by `AbstractKeepMeInformedFragment`: title, validation, the
 * request fields that opt the user into post, and the local flag recording that choice.
 */
package uk.co.daldazo.myvw.ui.fragment.account;

import android.os.Bundle;
import android.view.View;

import java.util.HashMap;

import uk.co.daldazo.myvw.R;
import uk.co.daldazo.myvw.db.QueryResultCallback;
import uk.co.daldazo.myvw.db.VWSharedPreference;
import uk.co.daldazo.myvw.db.dao.UserProfileDaoImpl;
import uk.co.daldazo.myvw.model.service.UserProfile;
import uk.co.daldazo.myvw.ui.customview.AddressFormWidget;

public class KeepMeInformedAddressFragment extends AbstractKeepMeInformedFragment {
    private AddressFormWidget mAddressFormWidget;

    @Override
    public void initViewControllers(View view, Bundle savedInstanceState) {
        // The parent's setup runs first, before this screen's address widget is looked up.
        super.initViewControllers(view, savedInstanceState);
        mAddressFormWidget = view.findViewById(R.id.keepMeInformedAddressDetails);
        mAddressFormWidget.getHouseNoField().setHint(getString(R.string.optional));
        // Prefills the widget when it returns; a null profile leaves the fields empty.
        UserProfileDaoImpl.getInstance().getUserProfile(new QueryResultCallback<UserProfile>() {
            @Override
            public void onQueryDone(UserProfile profile) {
                if (profile != null) {
                    mAddressFormWidget.bindValues(profile);
                }
            }
        });
    }

    @Override
    protected HashMap<String, String> getProviderData() {
        // Copies the address fields under their request keys and always adds `optInPost` as the
        // string "true".
        HashMap<String, String> postData = new HashMap<>();
        postData.put("houseNumber", mAddressFormWidget.getHouseNo());
        postData.put("street", mAddressFormWidget.getAddress1());
        postData.put("street2", mAddressFormWidget.getAddress2());
        postData.put("city", mAddressFormWidget.getTown());
        postData.put("county", mAddressFormWidget.getCounty());
        postData.put("postcode", mAddressFormWidget.getPostCode());
        postData.put("optInPost", "true");
        return postData;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.contact_address);
    }

    @Override
    protected boolean fieldsValid() {
        // The boolean passed to `validateFields` is the same one the account details screen uses
        // for its address check.
        return mAddressFormWidget.validateFields(true);
    }

    @Override
    protected void savePreference() {
        // Records locally that post notifications were chosen.
        VWSharedPreference.saveBooleanPreference("notify_post", true);
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.fragment_keep_me_informed_address;
    }
}
