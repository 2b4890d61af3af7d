/*
 * Shows the final success screen of registration; tapping the success image tells the host
 * activity, which must implement RegistrationProgressListener, that registration is finished.
 */
package com.torvidor.freedialer.registration.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torvidor.freedialer.R;
import com.torvidor.freedialer.registration.listener.RegistrationProgressListener;

public class RegistrationSuccessFragment extends Fragment {

    public static final String FRAGMENT_TAG = "RegistrationSuccessFragment";

    private RegistrationProgressListener mRegistrationProgressListener;

    private ImageView mSuccessImage;

    public RegistrationSuccessFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_registration_flashcall_success, container, false);

        mSuccessImage = (ImageView) view.findViewById(R.id.registration_success_img);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Throws ClassCastException if the host activity does not implement
        // RegistrationProgressListener.
        mRegistrationProgressListener = (RegistrationProgressListener) getActivity();

        // The image is the only control wired up, so the screen stays until it is tapped.
        mSuccessImage.setOnClickListener(setupSuccessImageOnClickListener());
    }


    private View.OnClickListener setupSuccessImageOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands control back to the host; the fragment itself does no navigation.
                mRegistrationProgressListener.onRegistrationFinished();
            }
        };
    }


}
