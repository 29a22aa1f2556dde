/*
 * Shows one hold-to-confirm button for the property named by the InputItem in the launching
 * intent. onCreate reads that item, looks up its BLE property, fills the title, description and
 * instruction texts, and attaches a touch listener. A press schedules a delayed write of 1 to the
 * property through the shared application object. Lifting or cancelling the touch before the delay
 * ends removes the pending write.
 */
package com.jallera.schiedel.ui.advanced;

import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jallera.schiedel.R;
import com.jallera.schiedel.ble.BLEProperties;
import com.jallera.schiedel.ble.BLEProperty;
import com.jallera.schiedel.models.InputItem;
import com.jallera.schiedel.utils.GlobalAssistant;
import com.jallera.schiedel.utils.Utils;

public class ButtonActivity extends AppCompatActivity {

  private InputItem mInputItem;

  private GlobalAssistant globalAssistant;

  private BLEProperty mMainProperty;
  private String mMainPropertyName;

  private Utils mUtils;

  private FrameLayout mButton;
  private ImageView mButtonArrow;

  private Handler mHandler;
  /**
   * How long, in milliseconds, a press must last before saveValue runs.
   */
  private static final int HOLD_BUTTON_TIME = 3000; //3 sec

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_button);

    globalAssistant = (GlobalAssistant) getApplicationContext();

    mUtils = new Utils();
    mHandler = new Handler();

    // Without the "inputItem" extra the activity closes at once, and no texts or listeners are set
    // up.
    mInputItem = getIntent().getParcelableExtra("inputItem");

    if (mInputItem == null) {
      this.finish();
      return;
    }

    BLEProperties properties = new BLEProperties();
    mMainPropertyName = mInputItem.getPropertyName();
    mMainProperty = properties.getProperty(mMainPropertyName);

    setTexts();
    setInputListeners();

    mUtils.setBackListener(this);
    mUtils.setMenuClickListeners(this);

    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
  }

  @Override
  protected void onResume() {
    super.onResume();

    globalAssistant.setActiveActivity(this);
  }

  private void saveValue() {
    // The written value is always 1, so the chosen property alone sets what the press means.
    globalAssistant.writeData(mMainProperty, 1);
  }

  private void setTexts() {
    TextView title = this.findViewById(R.id.titleText);
    TextView buttonTitle = this.findViewById(R.id.buttonTopTextTitle);
    TextView buttonText = this.findViewById(R.id.buttonTopText);

    // The instruction text comes from a string resource named after the selection prefix; for
    // example, "save_user_data" looks up "save_user_data_instructions".
    String textId = mInputItem.getSelectionPrefix() + "_instructions";
    String descId = "string";

    int resId = getResources().getIdentifier(textId, descId, getPackageName());
    String instructions = getString(resId);

    title.setText(mInputItem.getTitle());
    buttonTitle.setText(mInputItem.getDescription());
    buttonText.setText(instructions);
  }

  private void setInputListeners() {
    mButtonArrow = findViewById(R.id.mainButtonArrow);

    // Only the two user-data prefixes rotate the arrow; any other prefix keeps the layout's
    // rotation.
    switch (mInputItem.getSelectionPrefix()) {
    case "load_user_data":
      mButtonArrow.setRotation(90);
      break;
    case "save_user_data":
      mButtonArrow.setRotation(270);
      break;
    }

    //wait 3 seconds to process
    mButton = findViewById(R.id.mainButton);
    mButton.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
          // The write fires only if no ACTION_UP or ACTION_CANCEL arrives within 3000 ms of the
          // press.
          mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
              saveValue();
            }
          }, HOLD_BUTTON_TIME);
        } else if (event.getAction() == MotionEvent.ACTION_UP
            || event.getAction() == MotionEvent.ACTION_CANCEL) {
          // Passing null clears every pending callback on this handler, which here is only the
          // scheduled write.
          mHandler.removeCallbacksAndMessages(null);
        }
        // Returning true consumes ACTION_DOWN, which the view needs in order to go on receiving
        // the ACTION_UP or ACTION_CANCEL that stops the write.
        return true;
      }
    });
  }

}
