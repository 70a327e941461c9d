/*
 * Turns spoken words into drive commands for a Bluetooth robot. The Connect menu item opens a
 * discovery screen, and the device address it returns is used to build a robot controller. The
 * Speak button starts the platform speech recognizer. The top match it returns either starts a web
 * search or goes to parseMessage, which sets the shared lastValSteer and lastValSpeed fields and
 * then drives a connected robot through moveTrackedBot. Until a robot is connected, commands are
 * only shown and logged.
 */
package example.voicerecognition;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cotsbots.devicedescovery.BluetoothDiscoveryActivity;
import cotsbots.graduate.robotcontroller.CotsBotsRobotController;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity{

    /**
     * Tells recognizer results apart from the discovery result, which comes back under request
     * code 1 in onActivityResult.
     */
    private static final int	VOICE_RECOGNITION_REQUEST_CODE	= 1001;

    private TextView out;
    private Button mbtSpeak;
    private SpeechRecognizer recognizer;
    /**
     * Only parseMessage sets this and lastValSpeed, always to 0.0, 0.5 or 1.0. Here 0.5 means
     * centred steering, or stopped for speed, and moveTrackedBot compares against it.
     */
    private double lastValSteer; // Steering Motor
    private double lastValSpeed; // Throttle/Speed Motor
    private MenuItem connect;
    public Intent macIntent;
    /**
     * Stays null until a discovery result arrives, so each use in parseMessage checks for null and
     * connection first.
     */
    private CotsBotsRobotController robot;
    private String macAddress;
    /**
     * Used only by moveServoBot's driveVehicle call.
     */
    private CotsBotsRobotController.SteeringType steer = CotsBotsRobotController.SteeringType.SERVO;

    @Override
	protected void onCreate(Bundle savedInstanceState){
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// call the resources
		out = findViewById(R.id.textView1);
		mbtSpeak = findViewById(R.id.btSpeak);
		// Must come after mbtSpeak is looked up, because it may disable that button.
		checkVoiceRecognition();

        // Bluetooth discovery screen that returns the robot's MAC address
		macIntent = new Intent(this, BluetoothDiscoveryActivity.class);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		getMenuInflater().inflate(R.menu.main, menu);
		// Kept so onOptionsItemSelected can match this item by identity; any other item does
		// nothing and still returns true.
		connect = menu.add("Connect");
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if(item == connect) {
			
			startActivityForResult(macIntent,1);
			
		}
		return true;
	}
	
	public void checkVoiceRecognition(){
		// check if the phone or AVD has a recognizer or not
		PackageManager pm = getPackageManager();
		
		// An empty list means no installed activity handles the speech intent, so speak would have
		// nothing to start.
		List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH),0);
		if(activities.size() == 0){
			mbtSpeak.setEnabled(false);
			mbtSpeak.setText("Voice recognizer not present");
			Toast.makeText(this, "Voice recognizer not present", Toast.LENGTH_SHORT).show();
		}
	}
	
	public void speak(View view){
		// call recognizer's intent RECOGNITION ACTION to get the spoken text back
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		
		// identify this application as the caller
		intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getClass().getPackage().getName());
		
		startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
		
	}
	
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data){

        if(requestCode == 1) {
            if(resultCode == RESULT_OK) {
                // On success the "deviceAddress" extra becomes macAddress, and startRobot builds a
                // fresh controller, replacing any earlier one.
                macAddress = data.getStringExtra("deviceAddress");
                startRobot();
            }
        }

        if(requestCode == VOICE_RECOGNITION_REQUEST_CODE){
           Log.e("VR", "0");
            if(resultCode == RESULT_OK){
            	ArrayList<String> textMatchList = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            	
            	// Only the top-ranked match is used.
            	if(!textMatchList.isEmpty()){
            		
            		// if the first result contains "search", start a web search with the rest of it

            		if(textMatchList.get(0).contains("search")){
            			// replace removes every occurrence, so "search the weather" becomes " the
            			// weather" with a leading space.
            			String searchQuery = textMatchList.get(0).replace("search", "");
            			Intent search = new Intent(Intent.ACTION_WEB_SEARCH);
            			search.putExtra(SearchManager.QUERY, searchQuery);
            			startActivity(search);
            		}else{
            			
            			parseMessage(textMatchList.get(0));

            		}
            	}
            }else if(resultCode == RecognizerIntent.RESULT_AUDIO_ERROR){
	           
            	showToastMessage("Audio Error");

			}else if(resultCode == RecognizerIntent.RESULT_CLIENT_ERROR){
				
		        showToastMessage("Client Error");
		           
			}else if(resultCode == RecognizerIntent.RESULT_NETWORK_ERROR){
				
		        showToastMessage("Network Error");
		           
			}else if(resultCode == RecognizerIntent.RESULT_NO_MATCH){
				
		        showToastMessage("No Match");
		          
			}else if(resultCode == RecognizerIntent.RESULT_SERVER_ERROR){
				
		        showToastMessage("Server Error");
		           
			}
            // Only recognizer results are handed on to the superclass here.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

	void showToastMessage(String message){

		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();

	}


	void startRobot(){
		
		robot = new CotsBotsRobotController(macAddress);
		
	}

	/**
	 * Words must equal a keyword exactly, including case, and are read in order. A later keyword
	 * overrides an earlier one of its kind, so "advance left stop" ends with movement 0.
	 */
	void parseMessage(String message ){

		// parsed command state
		int dir = -1; // 1 for left, 2 for right
		int movement = 0; // 0 for stop, 1 for reverse 2 for forward
		int duration = 0;
		String keyword_stop = "stop";
		String keyword_left = "left";
		String keyword_right = "right";
		String keyword_forward = "advance";
		String keyword_reverse = "reverse";
		String keyword_time = "time";


		out.setText(message);

		// Splitting on a single space means doubled spaces give empty tokens, which match no
		// keyword.
		String messageArray[] = message.split(" ");
		for(int i=0; i < messageArray.length; i++){
			if(messageArray[i].equals(keyword_forward)){
				movement = 2;
			}
			else if(messageArray[i].equals(keyword_reverse)){
				movement = 1;
			}
			else if(messageArray[i].equals(keyword_left)){
				dir = 1;
			}
			else if(messageArray[i].equals(keyword_right)){
				dir = 2;
			}
			else if(messageArray[i].equals(keyword_stop)){
				movement = 0;
			}
			else if(messageArray[i].equals(keyword_time) && i + 1 < messageArray.length){
				// the word after "time" is the duration and is consumed here
				i++;
				if(isNumber(messageArray[i])){
					duration = Integer.parseInt(messageArray[i]);
				}
			}
		}

		// Stop sets both values to 0.5 whatever dir is. With reverse or advance, speed is 0.0 or
		// 1.0 and steering follows dir, so "reverse right" gives steer 1.0, speed 0.0.
		if(movement == 0){
			lastValSteer = 0.5;
			lastValSpeed = 0.5;
		}
		else if(movement == 1){
			if(dir == 1){
				lastValSteer = 0.0;
				lastValSpeed = 0.0;
			}
			else if(dir == 2){
				lastValSteer = 1.0;
				lastValSpeed = 0.0;
			}
			else{
				lastValSteer = 0.5;
				lastValSpeed = 0.0;
			}
		}
		else if(movement == 2){
			if(dir == 1){
				lastValSteer = 0.0;
				lastValSpeed = 1.0;
			}
			else if(dir == 2){
				lastValSteer = 1.0;
				lastValSpeed = 1.0;
			}
			else{
				lastValSteer = 0.5;
				lastValSpeed = 1.0;
			}
		}

		// With no duration the command is sent once, and the robot keeps that state.
		if(duration == 0){
			if(robot != null && robot.isConnected()){
				Log.e("VR","connected");

					moveTrackedBot();

			}
		}
		else if(duration > 0){
			// Each unit of duration is 800 ms, so "advance time 3" resends the drive command for
			// 2400 ms and then stops the robot.
			long endTime = System.currentTimeMillis() + duration*800;
			while (System.currentTimeMillis() < endTime) {
				if(robot != null && robot.isConnected()){

						moveTrackedBot();

				}
			}
			if(robot != null && robot.isConnected()){
				robot.stop();
			}
		}
		Log.e("VR","Steering Motor = " + lastValSteer + " - Speed Motor = " + lastValSpeed + " - Duration = " + duration);
	}
	/**
	 * Accepts anything Integer.parseInt accepts, including "-2". A negative duration matches
	 * neither branch above, so nothing is sent.
	 */
	private boolean isNumber(String input){
		try{
			Integer.parseInt(input);
			return true;
		}
		catch(NumberFormatException nfe){
			return false;
		}
	}

	public void moveTrackedBot() {

		// The values from parseMessage never pair off-centre steering with speed 0.5, so each of
		// its combinations reaches one controller call.
		if (lastValSteer == 0.5) { // Front/Back

			if (lastValSpeed == 0.5) {
				this.robot.stop();
			} else if (lastValSpeed > 0.5) {
				this.robot.driveForward();
			} else if (lastValSpeed < 0.5) {
				this.robot.driveBackward();
			}

		} else if (lastValSteer < 0.5) { // Turning Left

			if (lastValSpeed > 0.5) {
				this.robot.turnLeftForward();
			} else if (lastValSpeed < 0.5) {
				this.robot.turnLeftBackward();
			}

		} else if (lastValSteer > 0.5) { // Turning Right

			if (lastValSpeed > 0.5) {
				this.robot.turnRightForward();
			} else if (lastValSpeed < 0.5) {
				this.robot.turnRightBackward();
			}

		}
	}

	/**
	 * Passes the raw 0.0–1.0 values and the steering type on, leaving the mapping to the
	 * controller.
	 */
	public void moveServoBot() {

		this.robot.driveVehicle(lastValSteer, lastValSpeed, this.steer);

	}
}
