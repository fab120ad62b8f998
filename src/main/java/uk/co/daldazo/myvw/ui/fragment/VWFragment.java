package uk.co.daldazo.myvw.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Base fragment. getExtras runs in onCreate, before onCreateView calls initViewControllers, so
 * fields set from arguments are ready when views are wired.
 */
public abstract class VWFragment extends Fragment {

    @LayoutRes
    public abstract int getLayoutResourceId();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getExtras();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(getLayoutResourceId(), container, false);
        initViewControllers(v, savedInstanceState);
        return v;
    }

    /**
     * Empty hook. Subclasses override it to read their arguments.
     */
    public void getExtras() {

    }

    public abstract void initViewControllers(View view, Bundle savedInstanceState);

    /**
     * Fragment action handler that performs required action
     * when the back button is pressed
     */
    public void onBackPressed() {
    }

    public boolean onNextButtonTapped() {
        return false;
    }

    /**
     * Callback called when a fragment becomes the top fragment on the back stack
     */
    public void onBecomeTopBackStackFragment(){
    }
}
