/*
 * Shows the two gardens' irrigation controls and their upcoming scheduled events, and publishes
 * on/off commands over MQTT. onCreate fetches the upcoming events once over HTTP and splits them
 * into an EST list and an OVEST list; each row opens WateringEventActivity with its event id.
 * onResume and every REFRESH_UI_EVENT broadcast call Refresh, which sets the master toggles and
 * zone switches from status values in ApplicationSettings. Those values are kept under the same
 * topic strings the handlers publish to. Turning a master toggle off first unchecks and switches
 * off each of its zones, then publishes the garden status.
 */
package it.jalvaza.ambrogino;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import it.jalvaza.ambrogino.adapters.ListViewNextWateringEventAdapter;
import it.jalvaza.ambrogino.model.WateringEvent;

import java.util.List;
import java.util.stream.Collectors;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class WateringActivity extends AppCompatActivity
{
	/**
	 * Static, so other code can ask through isActivityVisible() whether this screen is in the
	 * foreground; it is true from onResume until onPause and false before the first onResume.
	 */
	private static boolean isActivityVisible;
	// Wattering Events Stuff
	private ListView estWateringEventListView;
	/**
	 * Rebuilt on each successful fetch; it holds only events whose garden equals "EST", ignoring
	 * case.
	 */
	private ListViewNextWateringEventAdapter estListViewNextWateringEventAdapter;
	private ListView westWateringEventListView;
	/**
	 * Rebuilt on each successful fetch; it holds only events whose garden equals "OVEST", ignoring
	 * case.
	 */
	private ListViewNextWateringEventAdapter westListViewNextWateringEventAdapter;

	/**
	 * Registered in onResume and unregistered in onPause, so refresh broadcasts reach the screen
	 * only while it is in the foreground; any intent it receives triggers a full Refresh.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Refresh();
		}
	};
	private BroadcastReceiver broadcastReceiver;

	/**
	 * Called from the network callback with the whole upcoming list. Events whose garden is
	 * neither EST nor OVEST (case ignored) appear in neither list.
	 */
	private void populateListView(List<WateringEvent> wateringEvents)
	{
		estWateringEventListView = findViewById(R.id.estWateringEventListView);
		estListViewNextWateringEventAdapter = new ListViewNextWateringEventAdapter(this, wateringEvents.stream()
																									   .filter(e -> e
																											   .getGarden()
																											   .equalsIgnoreCase("EST"))
																									   .collect(
																											   Collectors.toList()));
		estWateringEventListView.setAdapter(estListViewNextWateringEventAdapter);

		westWateringEventListView = findViewById(R.id.westWateringEventListView);
		westListViewNextWateringEventAdapter = new ListViewNextWateringEventAdapter(this, wateringEvents.stream()
																										.filter(e -> e
																												.getGarden()
																												.equalsIgnoreCase("OVEST"))
																										.collect(Collectors
																												.toList()));
		westWateringEventListView.setAdapter(westListViewNextWateringEventAdapter);


		// Both lists share this click behaviour. The event id is passed as a String extra "id",
		// which WateringEventActivity parses back with Integer.parseInt.
		westWateringEventListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int position, long rowId)
			{
				// retrieve the selected item from the adapter
				WateringEvent wateringEvent = (WateringEvent) adapter.getItemAtPosition(position);

				// create a new intent
				Intent myIntent = new Intent(WateringActivity.this.getApplicationContext(), WateringEventActivity.class);

				// put extra item objects
				myIntent.putExtra("id", String.valueOf(wateringEvent.getId()));

				// open the new activity window
				startActivity(myIntent);
			}
		});

		estWateringEventListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int position, long rowId)
			{
				// retrieve the selected item from the adapter
				WateringEvent wateringEvent = (WateringEvent) adapter.getItemAtPosition(position);

				// create a new intent
				Intent myIntent = new Intent(WateringActivity.this.getApplicationContext(), WateringEventActivity.class);

				// put extra item objects
				myIntent.putExtra("id", String.valueOf(wateringEvent.getId()));

				// open the new activity window
				startActivity(myIntent);
			}
		});

	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.watering_layout);

		// The event list is fetched only here, not on resume, so it stays as loaded until the
		// activity is created again.
		WateringAPIService nextWateringEventAPIService = RetrofitClientInstance.getRetrofitInstance()
																			   .create(WateringAPIService.class);

		Call<List<WateringEvent>> call = nextWateringEventAPIService.getNextWateringEvents();
		call.enqueue(new Callback<List<WateringEvent>>()
		{
			@Override
			public void onResponse(Call<List<WateringEvent>> call, Response<List<WateringEvent>> response)
			{
				// Non-2xx replies are handed to onFailure as an HttpException, so both error paths
				// end in the same toast. Under Retrofit's Android defaults the callbacks run on
				// the main thread, which lets populateListView touch views.
				if (!response.isSuccessful())
				{
					onFailure(call, new HttpException(response));
					return;
				}
				WateringActivity.this.populateListView(response.body());
			}

			@Override
			public void onFailure(Call<List<WateringEvent>> call, Throwable throwable)
			{
				Toast.makeText(WateringActivity.this, throwable.getMessage(), Toast.LENGTH_LONG).show();
			}
		});
	}

	public static boolean isActivityVisible()
	{
		return isActivityVisible;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Together with the unregister below, this undoes what onResume set up, keeping the
		// visibility flag and the receiver in step with the foreground state.
		isActivityVisible = false;
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		isActivityVisible = true;

		// Refresh runs before the receiver is registered, so the screen first shows the stored
		// state and then follows later broadcasts. Because onResume follows onCreate, this also
		// covers the first display.
		Refresh();

		// Register mMessageReceiver to receive messages.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
				new IntentFilter("REFRESH_UI_EVENT"));
	}

	/**
	 * Only reads stored state and sets widgets; it never publishes. A missing setting counts as
	 * "OFF", and only the value "ON" in any case checks a widget, so "on" checks it and "1" does
	 * not. Each master toggle's state also decides, through enableSwitches, whether its zone
	 * switches take clicks.
	 */
	private void Refresh()
	{
		// WEST Garden
		ToggleButton tbIrrigazioneOvest = findViewById(R.id.tbIrrigazioneOvest);
		boolean isChecked = (ApplicationSettings.getIstance().get("giardino/irrigazione/ovest/status") == null ?
				"OFF" :
				ApplicationSettings.getIstance().get("giardino/irrigazione/ovest/status")).equalsIgnoreCase("ON");
		tbIrrigazioneOvest.setChecked(isChecked);
		// While a garden's master toggle is off, its zone switches still show their stored state
		// but cannot be clicked.
		this.enableSwitches("WEST", isChecked);

		Switch swIrrigazioneOvestZona1 = findViewById(R.id.sw_west_zona_1);
		isChecked = (ApplicationSettings.getIstance().get("giardino/irrigazione/ovest/zona1/status") == null ?
				"OFF" : ApplicationSettings.getIstance().get("giardino/irrigazione/ovest/zona1/status"))
				.equalsIgnoreCase("ON");
		swIrrigazioneOvestZona1.setChecked(isChecked);


		// EST Garden
		ToggleButton tbIrrigazioneEst = findViewById(R.id.tbIrrigazioneEst);
		isChecked = (ApplicationSettings.getIstance().get("giardino/irrigazione/est/status") == null ?
				"OFF" :
				ApplicationSettings.getIstance().get("giardino/irrigazione/est/status")).equalsIgnoreCase("ON");
		tbIrrigazioneEst.setChecked(isChecked);
		this.enableSwitches("EST", isChecked);

		Switch swIrrigazioneEstZona1 = findViewById(R.id.sw_est_zona_1);
		isChecked = (ApplicationSettings.getIstance().get("giardino/irrigazione/est/zona1/status") == null ?
				"OFF" : ApplicationSettings.getIstance().get("giardino/irrigazione/est/zona1/status"))
				.equalsIgnoreCase("ON");
		swIrrigazioneEstZona1.setChecked(isChecked);

		Switch swIrrigazioneEstZona2 = findViewById(R.id.sw_est_zona_2);
		isChecked = (ApplicationSettings.getIstance().get("giardino/irrigazione/est/zona2/status") == null ?
				"OFF" : ApplicationSettings.getIstance().get("giardino/irrigazione/est/zona2/status"))
				.equalsIgnoreCase("ON");
		swIrrigazioneEstZona2.setChecked(isChecked);

		Switch swIrrigazioneEstZona3 = findViewById(R.id.sw_est_zona_3);
		isChecked = (ApplicationSettings.getIstance().get("giardino/irrigazione/est/zona3/status") == null ?
				"OFF" : ApplicationSettings.getIstance().get("giardino/irrigazione/est/zona3/status"))
				.equalsIgnoreCase("ON");
		swIrrigazioneEstZona3.setChecked(isChecked);
	}

	/**
	 * Changes only clickability, never the checked state. The garden must be "WEST" or "EST",
	 * ignoring case; any other value does nothing. It uses WEST, while the topics use ovest.
	 */
	private void enableSwitches(String garden, boolean enable)
	{
		if (garden.equalsIgnoreCase("WEST"))
		{
			Switch aSwitch = findViewById(R.id.sw_west_zona_1);
			aSwitch.setClickable(enable);
		}

		if (garden.equalsIgnoreCase("EST"))
		{
			Switch aSwitch = findViewById(R.id.sw_est_zona_1);
			aSwitch.setClickable(enable);

			aSwitch = findViewById(R.id.sw_est_zona_2);
			aSwitch.setClickable(enable);

			aSwitch = findViewById(R.id.sw_est_zona_3);
			aSwitch.setClickable(enable);
		}
	}

	/**
	 * Unchecks each zone switch and publishes OFF for it, one message per zone: one zone for WEST,
	 * three for EST. It takes the WEST/EST keys used by enableSwitches but passes OVEST/EST on to
	 * toggleSprinkler, which builds the topics.
	 */
	private void turnOffAllSprinkler(String garden)
	{
		if (garden.equalsIgnoreCase("WEST"))
		{
			Switch aSwitch = findViewById(R.id.sw_west_zona_1);
			aSwitch.setChecked(false);
			this.toggleSprinkler("OVEST", "1", false);
		}

		if (garden.equalsIgnoreCase("EST"))
		{
			Switch aSwitch = findViewById(R.id.sw_est_zona_1);
			aSwitch.setChecked(false);
			this.toggleSprinkler("EST", "1", false);

			aSwitch = findViewById(R.id.sw_est_zona_2);
			aSwitch.setChecked(false);
			this.toggleSprinkler("EST", "2", false);

			aSwitch = findViewById(R.id.sw_est_zona_3);
			aSwitch.setChecked(false);
			this.toggleSprinkler("EST", "3", false);
		}
	}

	private void toggleSprinkler(String garden, String zone, boolean status)
	{
		// Example: garden "OVEST", zone "1" and status true give topic
		// giardino/irrigazione/ovest/zona1/status with payload ON, the same key Refresh reads
		// back.
		String topic = "giardino/irrigazione/" + garden.toLowerCase() + "/zona" + zone + "/status";
		MyMqttService.sendMessage(topic, (status ? "ON" : "OFF"));
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
	}

	//
	// Garden WEST
	//
	public void btnToggleGiardinoWest(View v)
	{
		ToggleButton tbIrrigazioneOvest = findViewById(R.id.tbIrrigazioneOvest);
		String topic = "giardino/irrigazione/ovest/status";
		// The payload follows the toggle's checked state at the moment the handler runs.
		String payload = (tbIrrigazioneOvest.isChecked() ? "ON" : "OFF");
		// Se premo OFF spengo tutto!!!
		if (payload.equalsIgnoreCase("OFF"))
		{
			// The zone OFF messages go out before the garden OFF message below.
			this.turnOffAllSprinkler("WEST");
		}
		MyMqttService.sendMessage(topic, payload);
	}

	//
	// Garden EST
	//
	public void btnToggleGiardinoEst(View v)
	{
		ToggleButton tbIrrigazioneEst = findViewById(R.id.tbIrrigazioneEst);
		String topic = "giardino/irrigazione/est/status";
		String payload = (tbIrrigazioneEst.isChecked() ? "ON" : "OFF");
		// Se premo OFF spengo tutto!!!
		if (payload.equalsIgnoreCase("OFF"))
		{
			// As for the west garden, all three zones are switched off before the garden OFF is
			// published.
			this.turnOffAllSprinkler("EST");
		}
		MyMqttService.sendMessage(topic, payload);
	}


	//
	// Garden WEST Zona 1
	//
	// Richiesta ON/OFF zona 1
	public void swToggleGiardinoWestZona1(View v)
	{
		Switch swWestZona1 = findViewById(R.id.sw_west_zona_1);
		// Goes through toggleSprinkler with OVEST, producing the same topic form that the EST zone
		// handlers below spell out literally.
		this.toggleSprinkler("OVEST", "1", swWestZona1.isChecked());
	}

	//
	// Garden EST Zona 1
	//
	// Richiesta ON/OFF zona 1
	public void swToggleGiardinoEstZona1(View v)
	{
		Switch aSwitch = findViewById(R.id.sw_est_zona_1);
		// Publishes the switch's current state for this zone. Nothing is written to
		// ApplicationSettings here, so Refresh shows only what that store holds.
		MyMqttService.sendMessage("giardino/irrigazione/est/zona1/status", (aSwitch.isChecked() ? "ON" : "OFF"));
	}

	//
	// Garden EST Zona 2
	//
	// Richiesta ON/OFF zona 2
	public void swToggleGiardinoEstZona2(View v)
	{
		Switch aSwitch = findViewById(R.id.sw_est_zona_2);
		MyMqttService.sendMessage("giardino/irrigazione/est/zona2/status", (aSwitch.isChecked() ? "ON" : "OFF"));
	}

	//
	// Garden EST Zona 3
	//
	// Richiesta ON/OFF zona 3
	public void swToggleGiardinoEstZona3(View v)
	{
		Switch aSwitch = findViewById(R.id.sw_est_zona_3);
		MyMqttService.sendMessage("giardino/irrigazione/est/zona3/status", (aSwitch.isChecked() ? "ON" : "OFF"));
	}

}
