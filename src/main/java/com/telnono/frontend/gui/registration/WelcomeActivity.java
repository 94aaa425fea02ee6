package com.telnono.frontend.gui.registration;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.telnono.R;

/**
 * The new user's first screen. Its button leads to the phone number entry.
 */
public class WelcomeActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.telnono_welcome);
    }

    public void onConfirm(View view) {
        Intent intent = new Intent(this, VerifyPhoneActivity.class);
        intent.putExtra("getCardInfo", true);
        startActivity(intent);
    }
}
