/*
 * Shows a user's trophy history. It loads the palmares from the API, fills a header with the coach
 * and the totals, and lists one row per season title, each row holding a horizontal list of
 * trophies. When the logged-in user views their own page, floating buttons toggle an edit mode
 * that reveals delete buttons and an add dialog. The add dialog's pickers write season,
 * competitionName, teamId, teamName and leagueName straight into this activity's package-visible
 * fields, and the save button sends them. Every successful add or delete reloads the whole
 * palmares.
 */
package com.torverex.fantamaster;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.JsonHttpResponseHandler;
import cz.msebera.android.httpclient.Header;
import com.nostra13.universalimageloader.core.ImageLoader;
import app.ui.picker.PickerDialog;
import toast.ToastUtils;

public class UserPalmaresActivity extends MyBaseActivity {

	/**
	 * Per instance, so each screen keeps the positive id it was opened with.
	 */
	private long userId;

	/**
	 * The last 'palmares' object received, replaced on each successful load.
	 */
	private JSONObject palmares;
	/**
	 * Backing list of the ListView adapter. It is cleared and refilled in place on each load, so
	 * the adapter keeps pointing at the same instance.
	 */
	private List<JSONObject> titles;
	private PalmaresAdapter palmaresAdapter;
	private CircleImageView coachPicture;
	private TextView coachName, totalTitles, totalScudetti, totalItalyCups, totalChampions;
	/**
	 * Read by TrophiesAdapter at bind time to show or hide delete buttons. A change takes effect
	 * only after the adapter is notified and the rows rebind.
	 */
	private boolean editMode;
	/**
	 * This and the fields below hold the add-dialog draft. A value of 0 or null means not chosen
	 * yet, and showAddTrophyDialog resets them all.
	 */
	int season;
	/**
	 * Place picked in the result picker, counted from 1 (1, 2 or 3); 0 until chosen.
	 */
	private int resultPosition;
	String competitionName;
	/**
	 * teamId is non-zero for a league picked from the cache, while leagueName and teamName are set
	 * for a typed league. LeagueItemListener and LeagueConfirmListener each clear the other form.
	 */
	long teamId; String teamName; String leagueName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_palmares);		
		
		// A missing extra yields -1, so both a missing id and a non-positive id finish the screen
		// before anything is loaded.
		long user = getIntent().getLongExtra("user", -1);
		if (user > 0) userId = user;
		
		if (user <= 0) {
			finish();
			return;
		}
		
		
		// Created before the adapter so that the adapter wraps this exact list.
		titles = new ArrayList<JSONObject>();
		
		ListView palmaresList = findViewById(R.id.palmaresList); 
		// Inflated against the list for layout params but not attached, because addHeaderView
		// attaches it below.
		View palmaresHeader = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.user_palmares_header, palmaresList, false);
		coachPicture = palmaresHeader.findViewById(R.id.userPicture); coachName = palmaresHeader.findViewById(R.id.userName);
		totalTitles = palmaresHeader.findViewById(R.id.totalTitles); totalScudetti = palmaresHeader.findViewById(R.id.totalScudetti);
		totalItalyCups = palmaresHeader.findViewById(R.id.totalItalyCups); totalChampions = palmaresHeader.findViewById(R.id.totalChampions);
		

		coachName.setTypeface(MyApplication.getTypeface("AkrobatBold")); 
		totalTitles.setTypeface(MyApplication.getTypeface("AkrobatBold")); 
		totalScudetti.setTypeface(MyApplication.getTypeface("AkrobatBold")); 
		totalItalyCups.setTypeface(MyApplication.getTypeface("AkrobatBold")); 
		totalChampions.setTypeface(MyApplication.getTypeface("AkrobatBold")); 
		((TextView)palmaresHeader.findViewById(R.id.totalTitlesLabel)).setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
		((TextView)palmaresHeader.findViewById(R.id.totalScudettiLabel)).setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
		((TextView)palmaresHeader.findViewById(R.id.totalItalyCupsLabel)).setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
		((TextView)palmaresHeader.findViewById(R.id.totalChampionsLabel)).setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
		
		
		final FloatingActionButton editButton = findViewById(R.id.editButton);
		final FloatingActionButton addButton = findViewById(R.id.addButton);
		final FloatingActionButton closeButton = findViewById(R.id.closeButton);
		// Edit controls are wired only when the viewer is logged in and is the palmares owner.
		// Otherwise no listeners are set and editButton keeps its layout visibility.
		if (SessionManager.getInstance().isLoggedIn() && SessionManager.getInstance().getId()==userId) {
			editButton.setVisibility(View.VISIBLE);
			editButton.setOnClickListener(new View.OnClickListener() {
				@Override
        public void onClick(View v) {
					// Notifying the adapter rebinds the rows. That builds new TrophiesAdapters
					// whose binds read the new editMode and show the delete buttons.
					editMode = true;
					editButton.setVisibility(View.GONE);
					addButton.setVisibility(View.VISIBLE);
					closeButton.setVisibility(View.VISIBLE);
					if (palmaresAdapter != null) palmaresAdapter.notifyDataSetChanged();
	      }
      });
			addButton.setOnClickListener(new View.OnClickListener() {
				@Override
        public void onClick(View v) {
					showAddTrophyDialog();
	      }
      });
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
        public void onClick(View v) {
					// Leaving edit mode rebinds the rows the same way, hiding the delete buttons
					// again.
					editMode = false;
					editButton.setVisibility(View.VISIBLE);
					addButton.setVisibility(View.GONE);
					closeButton.setVisibility(View.GONE);
					if (palmaresAdapter != null) palmaresAdapter.notifyDataSetChanged();
	      }
      });
		}
		
		
		// The header is added before setAdapter, and the adapter's positions do not count it.
		palmaresList.addHeaderView(palmaresHeader);
		palmaresAdapter = new PalmaresAdapter(this, R.layout.user_palmares_row, titles);
		palmaresList.setAdapter(palmaresAdapter);
		
		
		// Called after the adapter exists, because its success path calls notifyDataSetChanged on
		// it.
		loadPalmares();
		

		// Any failure while showing the interstitial is ignored, so setup continues to the
		// analytics call.
		try { ((MyApplication)getApplication()).maybeShowInterstitial(this); } catch (Exception e) { }
		AnalyticsHelper.noop();
		AnalyticsHelper.logEvent("UserPalmares");
		
	}

	@Override
  public boolean onOptionsItemSelected(MenuItem item) {
    
    // The home (up) arrow closes this screen.
    switch (item.getItemId()) {
    case android.R.id.home:
      finish();
      return true;
    }
    
    return super.onOptionsItemSelected(item);
  }
	
	
	private void loadPalmares() {
		// The progress dialog is dismissed on both success and failure, except when the activity
		// is already destroyed.
		final Dialog progress = ProgressDialogs.show(this, "PALMARES", "Caricamento in corso...", true, false);
		
		ApiClient.getUserPalmares(userId, new JsonHttpResponseHandler() {
			
			@Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject responseBody) {    
				// A response that arrives after the activity is destroyed is dropped without
				// touching any view.
				if (isDestroyed()) return;
				if (progress != null) progress.dismiss();
				
				try {
	        palmares = responseBody.getJSONObject("palmares");
	        JSONArray palmaresList = palmares.getJSONArray("titles");
	        // titles is cleared and refilled rather than replaced, because the adapter holds a
	        // reference to this list.
	        titles.clear();
	        for (int i=0;i<palmaresList.length();i++) {
	        	titles.add(palmaresList.getJSONObject(i));
	        }
	        // isNull is true both for a missing key and for JSON null. Either way the placeholder
	        // picture and '-' are shown.
	        if (!palmares.isNull("coach")) {
	        	JSONObject coachObj = palmares.getJSONObject("coach");
	        	coachName.setText(coachObj.getString("name"));
	        	if (!coachObj.isNull("profile_pic_url")) {
	        		ImageLoader.getInstance().displayImage(coachObj.getString("profile_pic_url"), coachPicture);
	        	} else coachPicture.setImageResource(R.drawable.player);
	        } else {
	        	coachPicture.setImageResource(R.drawable.player);
	        	coachName.setText("-");
	        }
	        // Each total must be an integer. A missing key throws, skips the remaining totals and
	        // the notify, and shows the generic error toast.
	        totalTitles.setText(String.format("%d", palmares.getInt("total")));
	        totalScudetti.setText(String.format("%d", palmares.getInt("league")));
	        totalItalyCups.setText(String.format("%d", palmares.getInt("italy_cup")));
	        totalChampions.setText(String.format("%d", palmares.getInt("champions_league")));
	        // Notified last, after titles and the header are filled, so the list redraws with the
	        // new data.
	        palmaresAdapter.notifyDataSetChanged();

        } catch (JSONException e) {
      		ToastUtils.error(UserPalmaresActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
        }
				
      }
      
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
      	// A text failure is routed to the JSON handler with a null body. Its 'error_message'
      	// lookup then throws, and the generic message is shown.
      	onFailure(statusCode, headers, throwable, (JSONObject) null);
			}

			@Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
      	if (isDestroyed()) return;
        if (progress != null) progress.dismiss();
      	// The server's 'error_message' is shown when present. A null body or a missing key falls
      	// back to the generic text.
      	try { ToastUtils.error(UserPalmaresActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
      	} catch (Exception inner) { ToastUtils.error(UserPalmaresActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show(); }
      }

      
	  });
		
	}

	/**
	 * Deletes one title entry by id for the displayed user, then reloads the whole palmares
	 * instead of removing the row locally.
	 */
	private void deleteTrophy(final int trophyId) {
		final Dialog progress = ProgressDialogs.show(this, "PALMARES", "Salvataggio in corso...", true, false);
		
		ApiClient.deleteUserTitle(userId, trophyId, new JsonHttpResponseHandler() {
			
			@Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject responseBody) {    
				if (isDestroyed()) return;
				if (progress != null) progress.dismiss();
				// This progress dialog is dismissed before loadPalmares opens its own.
				loadPalmares();
				
      }
      
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
      	onFailure(statusCode, headers, throwable, (JSONObject) null);
			}

			@Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
      	if (isDestroyed()) return;
        if (progress != null) progress.dismiss();
      	try { ToastUtils.error(UserPalmaresActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
      	} catch (Exception inner) { ToastUtils.error(UserPalmaresActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show(); }
      }

      
	  });
		
	}
	
	/**
	 * Resetting the draft fields first makes each dialog start empty, so choices from an earlier,
	 * closed dialog do not reach the save.
	 */
	private void showAddTrophyDialog() {
		season = 0; resultPosition = 0; competitionName = null;
		teamId = 0; teamName = null; leagueName = null;
		
		final Dialog addTrophyDialog = new Dialog(this);
		addTrophyDialog.setCancelable(true);
		addTrophyDialog.setCanceledOnTouchOutside(true);
		
		addTrophyDialog.setContentView(R.layout.user_palmares_add_dialog);
		
		final TextView seasonLabel = addTrophyDialog.findViewById(R.id.season);
		final TextView leagueLabel = addTrophyDialog.findViewById(R.id.league);
		final TextView teamLabel = addTrophyDialog.findViewById(R.id.team);
		final TextView trophyLabel = addTrophyDialog.findViewById(R.id.trophy);
		final TextView resultLabel = addTrophyDialog.findViewById(R.id.result);
		Button seasonButton = addTrophyDialog.findViewById(R.id.seasonButton);
		Button leagueButton = addTrophyDialog.findViewById(R.id.leagueButton);
		Button trophyButton = addTrophyDialog.findViewById(R.id.trophyButton);
		Button resultButton = addTrophyDialog.findViewById(R.id.resultButton);
		Button saveButton = addTrophyDialog.findViewById(R.id.saveButton);
		
		seasonLabel.setTypeface(MyApplication.getTypeface("AkrobatBold")); 
		leagueLabel.setTypeface(MyApplication.getTypeface("AkrobatBold")); 
		teamLabel.setTypeface(MyApplication.getTypeface("AkrobatBold")); 
		trophyLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));
		resultLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));
		((TextView)addTrophyDialog.findViewById(R.id.seasonLabel)).setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
		((TextView)addTrophyDialog.findViewById(R.id.leagueLabel)).setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
		((TextView)addTrophyDialog.findViewById(R.id.teamLabel)).setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
		((TextView)addTrophyDialog.findViewById(R.id.trophyLabel)).setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
		((TextView)addTrophyDialog.findViewById(R.id.resultLabel)).setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
		seasonButton.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
		leagueButton.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
		trophyButton.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
		resultButton.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
		saveButton.setTypeface(MyApplication.getTypeface("AkrobatBold"));
		
		// Each picker listener receives this activity and the label it updates, and writes its
		// choice directly into the draft fields.
		seasonButton.setOnClickListener(new SeasonClickListener(this, seasonLabel));
		leagueButton.setOnClickListener(new LeagueClickListener(this, leagueLabel, teamLabel));
		trophyButton.setOnClickListener(new CompetitionClickListener(this, trophyLabel));
		resultButton.setOnClickListener(new View.OnClickListener() {
			@Override
      public void onClick(View v) {
				PickerDialog pick = new PickerDialog(UserPalmaresActivity.this, "Seleziona Risultato");
				// Items are in display order, so picker id 0 means first place.
				pick.addItems(PickerDialog.createMedalItems(UserPalmaresActivity.this, new CharSequence[] {"1° posto", "2° posto", "3° posto"}, 0));
				pick.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					  // argument position gives the index of item which is clicked
					  public void onItemClick(AdapterView<?> arg0, View arg1, int position,long id) {
					  	// Stored counted from 1: id 0 gives 1 and id 2 gives 3, matching the label
					  	// text.
					  	resultPosition = (int)id + 1;
					  	resultLabel.setText(String.format("%d° posto", id+1));
					  }
					});
				pick.show();
	    }
    });
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
      public void onClick(View v) {
				// && binds tighter than ||, so the league part fails only when teamId is 0 and
				// both names are null. A picked league (teamId set) or a typed one (names set)
				// passes.
				if (season == 0 || competitionName == null || resultPosition == 0 || teamId == 0 && teamName == null && leagueName == null) {
					ToastUtils.warning(UserPalmaresActivity.this, "Dati non corretti").show();
					return;
				}
				// The save progress dialog opens over the add dialog, which stays open underneath.
				final Dialog progress = ProgressDialogs.show(UserPalmaresActivity.this, "PALMARES", "Salvataggio in corso...", true, false);
				// The owner id comes from the session rather than userId. The two are equal here,
				// because the add button is wired only when they match.
				ApiClient.createUserPalmares(SessionManager.getInstance().getId(), teamId, leagueName, teamName, competitionName, season, resultPosition, new JsonHttpResponseHandler() {
					
					@Override
	        public void onSuccess(int statusCode, Header[] headers, JSONObject responseBody) {    
						if (isDestroyed()) return;
						if (progress != null) progress.dismiss();
						// The add dialog is closed only on success, so after a failed save the
						// user's choices are still there for another try.
						addTrophyDialog.dismiss();
						loadPalmares();
						
	        }
	        
					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
	        	onFailure(statusCode, headers, throwable, (JSONObject) null);
					}

					@Override
	        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
	        	if (isDestroyed()) return;
	          if (progress != null) progress.dismiss();
	        	try { ToastUtils.error(UserPalmaresActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
	        	} catch (Exception inner) { ToastUtils.error(UserPalmaresActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show(); }
	        }

	        
		  });
	    }
    });
		
		addTrophyDialog.show();
		
	}
	
	/**
	 * Row adapter for the title list. Each row shows a season and a league and hosts its own
	 * horizontal RecyclerView of that title's trophies.
	 */
	private class PalmaresAdapter extends ArrayAdapter<JSONObject> {

    public PalmaresAdapter(Context ctx, int textViewResourceId, List<JSONObject> rows) {
        super(ctx, textViewResourceId, rows);
    }

	@Override
    public View getView(final int position, View cv, ViewGroup parent) {    
        View v = cv;
        // Rows are recycled, and every view's content is rebound below whether the view is new or
        // reused.
        if (v == null) {
            LayoutInflater vi;
            vi = LayoutInflater.from(getContext());
            v = vi.inflate(R.layout.user_palmares_row, parent, false);
        }
        
        final TextView seasonLabel = v.findViewById(R.id.seasonLabel); final TextView seasonValue = v.findViewById(R.id.seasonValue);
        final TextView leagueLabel = v.findViewById(R.id.leagueLabel); final TextView leagueValue = v.findViewById(R.id.leagueValue);
        seasonLabel.setTypeface(MyApplication.getTypeface("AkrobatBold")); 
        seasonValue.setTypeface(MyApplication.getTypeface("AkrobatBold")); 
        leagueLabel.setTypeface(MyApplication.getTypeface("AkrobatBold")); 
        leagueValue.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        // position indexes titles directly, because ListView removes the header offset before
        // calling the wrapped adapter.
        JSONObject title = titles.get(position);
        
        try {
          
        	RecyclerView trophiesList = v.findViewById(R.id.trophiesList);
        	LinearLayoutManager linearLM = new LinearLayoutManager(UserPalmaresActivity.this) ;
          linearLM.setOrientation(LinearLayoutManager.HORIZONTAL);
          trophiesList.setLayoutManager(linearLM);
        	// A new TrophiesAdapter is built on every bind, so each rebind picks up the current
        	// editMode.
        	TrophiesAdapter trophiesAdapter = new TrophiesAdapter(title.getJSONArray("trophies"));
          trophiesList.setAdapter(trophiesAdapter);
        	
          // The season is shown as that value and the next, so a stored season N reads 'N/N+1'.
          seasonValue.setText(String.format("%d/%d", title.getInt("season"), title.getInt("season")+1));
          String leagueName = title.getString("league");
          // Names longer than 15 characters are cut to the first 15, trimmed and suffixed with
          // '...'. For example, a 20-character name shows 15 characters, or fewer if they end in
          // spaces, followed by '...'.
          if (leagueName.length() > 15) leagueValue.setText(leagueName.substring(0, 15).trim()+"...");
          else leagueValue.setText(leagueName);

        } catch (JSONException e) {
          Log.e("Palmares", "Error: "+e.getMessage());
        }
        
        
        return v;
    }

    
	}
	
	/**
	 * Binds one title's 'trophies' JSON array to cells, reading the array by index on each bind.
	 */
	private class TrophiesAdapter extends RecyclerView.Adapter<TrophiesAdapter.TrophyViewHolder> {

    private JSONArray trophies;
		
    public class TrophyViewHolder extends RecyclerView.ViewHolder {

      public ViewGroup rowView;
      
      public TrophyViewHolder(View v) {
          super(v);
          // The cast needs the cell layout's root to be a ViewGroup. onBindViewHolder looks up the
          // cell's child views through it.
          this.rowView = (ViewGroup)v;
      }
      
  }
  
	
  @Override
  public void onBindViewHolder(TrophyViewHolder holder, int position) {
          
          try {
            JSONObject trophyObj = trophies.getJSONObject(position);
            ImageView trophyIcon = holder.rowView.findViewById(R.id.trophyIcon); TextView trophyName = holder.rowView.findViewById(R.id.trophyName);
            ImageView resultIcon = holder.rowView.findViewById(R.id.resultIcon); TextView resultLabel = holder.rowView.findViewById(R.id.resultLabel);
            ImageButton deleteButton = holder.rowView.findViewById(R.id.deleteButton);
            
            trophyName.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            resultLabel.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
            String trophyNameStr = trophyObj.getString("trophy_name");
            int result = trophyObj.getInt("result");
            trophyName.setText(trophyNameStr);
            // Known competition names match case-insensitively and get their own icon with the
            // tint cleared. The clearing matters because a recycled cell may still carry a place
            // tint from the default branch.
            switch (trophyNameStr.toLowerCase()) {
            case "campionato":
            case "scudetto":
            	try {  trophyIcon.clearColorFilter(); } catch (Exception e) { }
            	trophyIcon.setImageResource(R.drawable.scudetto);
            	break;
            case "coppa italia":
            	try {  trophyIcon.clearColorFilter(); } catch (Exception e) { }
            	trophyIcon.setImageResource(R.drawable.coppa_italia);
            	break;
            case "champions league":
            case "champions":
            	try {  trophyIcon.clearColorFilter(); } catch (Exception e) { }
            	trophyIcon.setImageResource(R.drawable.champions_league);
            	break;
            case "europa league":
            case "euro league":
            	try {  trophyIcon.clearColorFilter(); } catch (Exception e) { }
            	trophyIcon.setImageResource(R.drawable.europa_league);
            	break;
            default:
              // Other competitions use the generic trophy icon tinted by place: 1 gold, 2 silver,
              // 3 bronze, and anything else blue-grey.
              if (result == 1) {
              	trophyIcon.setColorFilter(androidx.core.content.ContextCompat.getColor(UserPalmaresActivity.this, R.color.gold), PorterDuff.Mode.SRC_IN);
              } else if (result == 2) {
              	trophyIcon.setColorFilter(androidx.core.content.ContextCompat.getColor(UserPalmaresActivity.this, R.color.silver), PorterDuff.Mode.SRC_IN);
              } else if (result == 3) {
              	trophyIcon.setColorFilter(androidx.core.content.ContextCompat.getColor(UserPalmaresActivity.this, R.color.bronze), PorterDuff.Mode.SRC_IN);
              } else {
              	trophyIcon.setColorFilter(androidx.core.content.ContextCompat.getColor(UserPalmaresActivity.this, R.color.bluegrey), PorterDuff.Mode.SRC_IN);
              }
            	trophyIcon.setImageResource(R.drawable.trophy);
              break;
            }
              
            resultLabel.setText(String.format("%d° posto", result));
            // The result badge uses the same place-to-colour mapping, whatever the trophy name is.
            switch (result) {
            case 1:
            	resultIcon.setBackgroundResource(R.color.gold);
            	break;
            case 2:
            	resultIcon.setBackgroundResource(R.color.silver);
            	break;
            case 3:
            	resultIcon.setBackgroundResource(R.color.bronze);
            	break;
            default:
            	resultIcon.setBackgroundResource(R.color.bluegrey);
            	break;
            }
            
            

          	// Delete buttons appear only in edit mode, and each listener captures its own trophy's
          	// id. Outside edit mode the listener is removed, so a recycled cell does not keep a
          	// delete action from an earlier bind.
          	if (editMode) {
          		final int trophyId = trophyObj.getInt("id");
          		deleteButton.setVisibility(View.VISIBLE);
          		deleteButton.setOnClickListener(new View.OnClickListener() {
			        public void onClick(View v) {
	          		deleteTrophy(trophyId);
	            }
            });
          		
          	} else {
          		deleteButton.setVisibility(View.GONE);
          		try { deleteButton.setOnClickListener(null); } catch (Exception e) { }
          	}
            
              
          } catch (JSONException e) {
            Log.e("Palmares", "Error: "+e.getMessage());
          }

  } 
    // Create new views (invoked by the layout manager)
    @Override
    public TrophyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    	// Cells are inflated without being attached, and the layout manager adds them itself.
    	View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_palmares_cell, parent, false);
        
        TrophyViewHolder vh = new TrophyViewHolder(v);
        return vh;
    }


    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // The count comes straight from the JSON array, so there is one cell per trophy entry.
        return trophies.length();
    }
    
    /**
     * Private, so only the enclosing activity creates these adapters, one per title row.
     */
    private TrophiesAdapter(JSONArray trophies) {
      this.trophies = trophies;
  }

	}
}
