/*
 * Edits one watering event. onCreate reads the id passed as the "id" extra, fetches that event
 * over HTTP, and fills the start-time picker, seven day toggles and a list of zone rows from it.
 * btnSaveHandler reads those widgets back into a new WateringEvent in the same text formats and
 * sends it with PUT, then shows the returned durations. A save does nothing until the fetch has
 * filled the zone list. The other handlers close the screen, open the garden or logs screens, or
 * report whether the MQTT service is running and connected.
 */
package it.jalvaza.ambrogino;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import it.jalvaza.ambrogino.adapters.ListViewZonesAdapter;
import it.jalvaza.ambrogino.model.WateringEvent;
import it.jalvaza.ambrogino.model.Zone;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.http.GET;

public class WateringEventActivity extends AppCompatActivity
{
	ListViewZonesAdapter listViewZonesAdapter;
	/**
	 * Set from the intent extra in onCreate; the save step reads the extra again instead of using
	 * this field.
	 */
	long id = 0;
	private ListView zonesListView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.wateringevent_layout);

		final TimePicker tp = findViewById(R.id.tpStartTime);
		tp.setIs24HourView(true);

		WateringAPIService wateringEventAPIService = RetrofitClientInstance.getRetrofitInstance()
																			.create(WateringAPIService.class);

		// The extra is text such as "42" and is parsed with Integer.parseInt. The result is stored
		// in id and passed as the path value in the same expression.
		Call<WateringEvent> call = wateringEventAPIService.getWateringEvent(
				id = Integer.parseInt(getIntent().getStringExtra("id")));
		call.enqueue(new Callback<WateringEvent>()
		{
			@Override
			public void onResponse(Call<WateringEvent> call, Response<WateringEvent> response)
			{
				if (!response.isSuccessful())
				{
					onFailure(call, new HttpException(response));
					return;
				}
				// startTime is read as HH:MM by fixed positions: "07:30" gives hour 7 from
				// characters 0–2 and minute 30 from characters 3–5.
				WateringEvent we = response.body();

				// setto l'orario allo start time
				tp.setHour(Integer.parseInt(we.getStartTime().substring(0, 2)));
				tp.setMinute(Integer.parseInt(we.getStartTime().substring(3, 5)));

				// ciclo i 7 gioni della settimana
				for (int i = 1; i < 8; i++)
				{
					// Day toggles are looked up by resource name, tbDay1 to tbDay7. Toggle i
					// follows character i-1 of the days string, so "1010000" checks tbDay1 and
					// tbDay3.
					String buttonID = "tbDay" + i;
					int resID = getResources().getIdentifier(buttonID, "id", getPackageName());
					ToggleButton togBut = findViewById(resID);
					togBut.setChecked(we.getDays().substring(i - 1, i).equalsIgnoreCase("1"));
				}

				// Ciclo le varie zone dell'evento
				List<Zone> zones = new ArrayList<Zone>();
				// Durations are "|"-separated, one per zone in order. "120|135" becomes rows "Zona
				// 1" with "120" and "Zona 2" with "135", indexed from 0.
				String[] zonesArray = we.getDurations().split("\\|");
				for( int i = 0; i < zonesArray.length; i++)
				{
					zones.add(new Zone(i, "Zona " + (i + 1), zonesArray[i]));
				}

				populateListView(zones);
			}

			@Override
			public void onFailure(Call<WateringEvent> call, Throwable throwable)
			{
				Toast.makeText(WateringEventActivity.this, throwable.getMessage(), Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Sets zonesListView, which btnSaveHandler treats as the sign that the event has loaded.
	 */
	private void populateListView(List<Zone> zones)
	{
		zonesListView = findViewById(R.id.listviewZone);
		listViewZonesAdapter = new ListViewZonesAdapter(this, zones);
		zonesListView.setAdapter(listViewZonesAdapter);
	}

	public void btnCancelHandler(View v)
	{
		this.finish();
	}

	public void btnSaveHandler(View v)
	{
		// Nothing to save until the event has loaded
		if (zonesListView == null)
		{
			return;
		}

		WateringAPIService wateringEventAPIService = RetrofitClientInstance.getRetrofitInstance()
																			.create(WateringAPIService.class);

		final TimePicker tpStartTime = findViewById(R.id.tpStartTime);

		// aggiorno il wattering event locale
		WateringEvent wateringEvent = new WateringEvent();
		// The id comes from the intent extra again, so a save updates the event that was opened.
		wateringEvent.setId(Integer.parseInt(getIntent().getStringExtra("id")));
		// Hours and minutes are padded to two digits: 7 and 5 become " 7" and " 5", then "07" and
		// "05", giving "07:05", the form onCreate parses.
		wateringEvent.setStartTime(
				String.format("%2s", tpStartTime.getHour()).replace(" ", "0") + ":" +
						String.format("%2s", tpStartTime.getMinute()).replace(" ", "0"));
		// Days are written starting with tbDay1, giving the same seven-character 1/0 string that
		// onCreate reads.
		wateringEvent.setDays(
				(((ToggleButton) findViewById(R.id.tbDay1)).isChecked() ? "1" : "0") +
				(((ToggleButton) findViewById(R.id.tbDay2)).isChecked() ? "1" : "0") +
				(((ToggleButton) findViewById(R.id.tbDay3)).isChecked() ? "1" : "0") +
				(((ToggleButton) findViewById(R.id.tbDay4)).isChecked() ? "1" : "0") +
				(((ToggleButton) findViewById(R.id.tbDay5)).isChecked() ? "1" : "0") +
				(((ToggleButton) findViewById(R.id.tbDay6)).isChecked() ? "1" : "0") +
				(((ToggleButton) findViewById(R.id.tbDay7)).isChecked() ? "1" : "0"));

		// genero le durate
		String durataString = "";
		// Durations are rebuilt in list order, in seconds: the minutes picker counts 60 s and the
		// seconds picker counts steps of 5 s, e.g. 2 and 3 give 135. Each row is drawn anew from
		// its zone, as the list holds only the rows on screen.
		for (int i = 0; i < zonesListView.getCount(); i++)
		{
			View view = listViewZonesAdapter.getView(i, null, zonesListView);
			// minuti
			int durata = ((NumberPicker)view.findViewById(R.id.tpMinuti)).getValue() * 60;
			// secondi
			durata += ((NumberPicker) view.findViewById(R.id.tpSecondi)).getValue() * 5;
			durataString += durata + "|";
		}

		// Drops the trailing separator, so "120|135|" becomes "120|135".
		wateringEvent.setDurations(durataString.substring(0, durataString.length() - 1));

		Call<WateringEvent> call = wateringEventAPIService.postWateringEvent(wateringEvent);
		call.enqueue(new Callback<WateringEvent>()
		{
			@Override
			public void onResponse(Call<WateringEvent> call, Response<WateringEvent> response)
			{
				if (!response.isSuccessful())
				{
					onFailure(call, new HttpException(response));
					return;
				}
				WateringEvent we = response.body();

				// On success the toast shows the durations string exactly as the server returned
				// it.
				Toast.makeText(WateringEventActivity.this, we.getDurations(), Toast.LENGTH_LONG).show();

			}

			@Override
			public void onFailure(Call<WateringEvent> call, Throwable throwable)
			{
				throwable.printStackTrace();

				Toast.makeText(WateringEventActivity.this, throwable.getMessage(), Toast.LENGTH_LONG).show();
			}
		});
	}

	public void btnGardenHanlder(View v)
	{
		Intent myIntent = new Intent(this, WateringActivity.class);
		startActivity(myIntent);
	}

	public void btnLogsHandler(View v)
	{
		Intent myIntent = new Intent(this, LogsActivity.class);
		startActivity(myIntent);
	}

	/**
	 * Shows two short toasts: whether the named service class is among the running services, and
	 * whether the MQTT client reports a connection.
	 */
	public void btnTestHandler(View v)
	{
		Toast.makeText(getApplicationContext(),
				"MyMqttService: " + (isRunning(getApplicationContext(), "it.jalvaza.ambrogino.MyMqttService") ? "running" : "NOT running"),
				Toast.LENGTH_SHORT).show();

		Toast.makeText(getApplicationContext(),
				"MqttClient: " + (MyMqttService.isConnected() ? "connected" : "NOT connected"),
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Looks through at most 40 running-service entries from the system and returns true on the
	 * first exact match of the fully qualified class name.
	 */
	public static boolean isRunning(Context context, String serviceName)
	{
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> runningServices = manager
				.getRunningServices(40);
		for (int i = 0; i < runningServices.size(); i++)
		{
			String className = runningServices.get(i).service.getClassName();
			if (className.equals(serviceName))
			{
				return true;
			}
		}

		return false;
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
	}

	//
	// NExt Watering Event
	//
	interface WateringEventAPIService
	{
		/**
		 * A separate GET on "WateringEvent" with no id; this activity's calls go through
		 * WateringAPIService instead.
		 */
		@GET("WateringEvent")
		Call<WateringEvent> getNWateringEvent();
	}
}
