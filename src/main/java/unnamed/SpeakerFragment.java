/*
 * Speaker screen with a share circle and two icons that slide toward or away from each other as
 * the device tilts. Offsets collected from the accelerometer live in static fields, so they carry
 * over between instances and are used again when a new view is built. The sensor listener is
 * registered in onResume and removed in onPause, so updates arrive only while the fragment is
 * resumed. Tapping the circle starts sharing through ShareClickListener.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.telnono.R;

public class SpeakerFragment extends Fragment implements SensorEventListener {

    RelativeLayout shareCircle;
    ImageView guyIcon;
    ImageView girlIcon;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    /**
     * Each offset is clamped to the range -3 to 40 in onSensorChanged.
     */
    public static int portraitOffset = 0;
    public static int landscapeOffset = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity must be non-null here; accelerometer stays null on devices without one, and
        // every sensor path then turns off.
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.telnono_speaker_fragment, container, false);
        bindShareCircle(view);
        // Must follow bindShareCircle, because it sets the listener on shareCircle.
        setupClickListener();

        guyIcon = (ImageView)view.findViewById(R.id.ic_guy_id);
        girlIcon = (ImageView)view.findViewById(R.id.ic_girl_id);
        // The stored offset is applied here as it is, and the two icons move in opposite
        // directions.
        if (accelerometer != null && getActivity() != null && getActivity().getResources() != null) {
            int offset;
            if(getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                offset = portraitOffset;
            else
                offset = landscapeOffset;
            guyIcon.setTranslationX(offset);
            girlIcon.setTranslationX(-offset);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (accelerometer != null)
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (sensorManager != null)
            sensorManager.unregisterListener(this);
    }

    private void bindShareCircle(View v) {
        shareCircle = (RelativeLayout)v.findViewById(R.id.shareCircleContainer);
    }

    private void setupClickListener(){
        shareCircle.setOnClickListener(new ShareClickListener(this));
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override
    public void onSensorChanged(SensorEvent event) {
        if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER && accelerometer != null && getActivity() != null && getActivity().getResources() != null) {
            // The x reading is subtracted and the y reading added, each cut to an int first.
            // Example: portraitOffset 10 with values[0] 2.7 gives 10 - 2 = 8.
            portraitOffset = portraitOffset - (int)event.values[0];
            landscapeOffset = landscapeOffset + (int)event.values[1];
            // Keeps each offset between -3 and 40, so a long tilt cannot push the icons any
            // further.
            if (portraitOffset <= -3)
                portraitOffset = -3;
            else if  (portraitOffset >= 40)
                portraitOffset = 40;
            if (landscapeOffset <= -3)
                landscapeOffset = -3;
            else if  (landscapeOffset >= 40)
                landscapeOffset = 40;
            int offset;
            if(getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                offset = portraitOffset;
            else
                offset = landscapeOffset;
            // The screen shows half the offset. With portrait offset 8, the guy icon moves +4 and
            // the girl icon moves -4.
            guyIcon.setTranslationX((float)offset / 2);
            girlIcon.setTranslationX((float)-offset / 2);
        }
    }
}
