/*
 * Screen with a scan icon and a settings icon. Tapping either icon plays a short shrink-and-grow
 * animation and then adds ScanFragment or SettingFragment over the content area as a child
 * fragment on the back stack.
 */
package com.evnelor.app.blemulti.fragment;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.evnelor.app.blemulti.R;

public class BleSettingFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_scan_set_ble, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final View iv_scan = view.findViewById(R.id.iv_scan);
        final View iv_set = view.findViewById(R.id.iv_set);

        iv_scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon takes no tap while its animation runs, so one screen is added a tap.
                animateThen(iv_scan, new Runnable() {
                    @Override
                    public void run() {
                        // addToBackStack lets the back key pop the added screen and show this one
                        // again.
                        getChildFragmentManager()
                                .beginTransaction()
                                .add(R.id.content, ScanFragment.newInstance(true))
                                .addToBackStack(null)
                                .commit();
                    }
                });
            }
        });
        iv_set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same sequence as the scan icon, but it opens SettingFragment instead.
                animateThen(iv_set, new Runnable() {
                    @Override
                    public void run() {
                        getChildFragmentManager()
                                .beginTransaction()
                                .add(R.id.content, SettingFragment.newInstance(true))
                                .addToBackStack(null)
                                .commit();
                    }
                });
            }
        });
    }

    private void animateThen(final View view, final Runnable runnable) {
        // The view stays disabled until onAnimationEnd, where it is re-enabled just before the
        // runnable runs.
        view.setEnabled(false);
        // The scale goes from 1 to 0.5 and back to 1 over 500 ms, so at about 250 ms the view is
        // drawn at half size.
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(1.f, 0.5f, 1.f).setDuration(500);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float)animation.getAnimatedValue();
                // The same value goes to both axes, so the icon shrinks without distortion.
                view.setScaleX(value);
                view.setScaleY(value);
            }
        });
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                view.setEnabled(true);
                // The fragment transaction happens only when the animation finishes, not at the
                // moment of the tap.
                runnable.run();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        valueAnimator.start();
    }
}
