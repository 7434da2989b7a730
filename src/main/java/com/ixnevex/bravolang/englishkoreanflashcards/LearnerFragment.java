/*
 * Shows a learner's terms in one of three modes: a scenario's terms (card mode), the favourites
 * list, or search results, chosen by the fav, search and card flags. onCreate reads those flags
 * from the arguments or saved state, onCreateView sets up the matching layout, and onResume starts
 * loading. updateView and newSearch switch modes at runtime. Loading runs on new background
 * threads that inflate list views from SharedClass data and pass them to Handlers on the UI
 * thread. Those Handlers add a view to parent_view only if the mode, scenario or search id still
 * matches, so late results from an earlier request are dropped.
 */
package com.ixnevex.bravolang.englishkoreanflashcards;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

public class LearnerFragment extends Fragment{
    /**
     * Name of the scenario whose terms are listed; background loads compare it against the
     * scenario they started with and stop once it changes.
     */
    String scenario = "";
    LinearLayout parent_view;
    TextView header;
    View btn_fav;
    View btn_edit;
    View btn_clear_all;
    ScrollView scroll_view;
    LayoutInflater inflater;
    EditText keyword_view;
    ViewPager parent_view_card;
    ArrayList<Term> term_list;
    /**
     * True when the fragment is in scenario mode rather than favourites or search; it decides
     * which layout onCreateView shows and whether the ad footer loads.
     */
    boolean card;
    ProgressDialog progressDialog;
    /**
     * Page of the card ViewPager; restored from saved state only in card mode and read from the
     * pager before the favourites fragment replaces this one.
     */
    int current_card;
    /**
     * Adapter of the favourites list built by updateList; the edit button only works while this is
     * non-null, and scenario loads reset it to null.
     */
    TermListAdapter fav_adapter;
    /**
     * Search generation counter: each new keyword increments it, each search thread keeps the
     * value it started with, and results are posted only while the two still match.
     */
    int searched = 0;
    /**
     * Cleared in onCreate and on the favourites button, and set only when a load thread reaches
     * its end.
     */
    boolean keep = true;
    boolean edit = false;//double check whether it is in edit mode
    View root;
    /**
     * True while search results are shown; takes priority over fav when the layout is chosen.
     */
    boolean search = false;
    boolean fav = false;
    boolean start = false;
    /**
     * Last keyword searched; saved across recreation so onResume can put it back in a search
     * field.
     */
    String searchKeywords = "";


    /**
     * Created on the thread that constructs the fragment, so its messages are handled there and
     * may touch views. Both the load and search threads post finished list views here.
     */
    Handler addTermHandler = new Handler(){
        public void handleMessage(Message msg){
            try{
                // A view may arrive after the fragment has left its activity, so nothing is added
                // once the activity is gone, finishing, or the fragment is being removed.
                if(getActivity()!=null&&!getActivity().isFinishing()&&!isRemoving()&&msg.obj!=null){
                    View new_terms = (View)msg.obj;
                    String cur_s = msg.getData().getString("scenario");
                    boolean show = false;
                    // Scenario loads attach the scenario name in the message data; favourites and
                    // search results do not, which is how the two branches tell them apart.
                    if(cur_s!=null){
                        // A scenario view is shown only in plain scenario mode and only for the
                        // scenario currently selected, so switching scenarios drops views still in
                        // flight.
                        if(!fav&&!search&&cur_s.equals(scenario)){
                            show = true;
                        }
                        SharedClass.appendLog("Learn add "+cur_s);
                    }else{
                        if(fav)
                            show = true;
                        else if(search&&msg.what==searched)
                            show = true;
                    }
                    if(new_terms!=null&&show) {
                        parent_view.addView(new_terms);
                        // When a favourites list arrives while edit is set, clicking the edit
                        // button runs its listener. That listener checks fav_adapter.getEditable()
                        // and toggles the new list's edit state.
                        if(fav&&fav_adapter!=null&&edit){
                            btn_edit.performClick();
                        }
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Empties the list on the UI thread before a new load adds views. Both handlers share one
     * looper, so a clear sent before the adds is processed before them.
     */
    Handler clearTermHandler = new Handler(){
        public void handleMessage(Message msg){
            try{
                SharedClass.appendLog("remove");
                if(getActivity()!=null&&!getActivity().isFinishing()&&!isRemoving())
                    parent_view.removeAllViews();
            }catch (Exception e){
                SharedClass.appendLog(e.getMessage());
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Same clearing as clearTermHandler, sent at the start of each search thread so the old
     * results vanish before new ones are posted.
     */
    Handler clearsearchTermHandler = new Handler(){
        public void handleMessage(Message msg){
            try{
                if(getActivity()!=null&&!getActivity().isFinishing()&&!isRemoving())
                    parent_view.removeAllViews();
            }catch (Exception e){
                SharedClass.appendLog(e);
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Dismisses the progress dialog outside search mode; any exception is logged rather than
     * thrown.
     */
    Handler closeHandler = new Handler(){
        public void handleMessage(Message msg){
            try{
                if(!search)
                    progressDialog.dismiss();
            }catch (Exception e){
                SharedClass.appendLog(e);
            }
            super.handleMessage(msg);
        }
    };

    public LearnerFragment() {
    }

    /**
     * Switches to scenario mode, or favourites mode when fav is true, and reloads. Setting
     * searched to 0 makes any running search thread fail its id check. For example, a thread
     * started with id 3 will not post its results.
     */
    public void updateView(String scenario,boolean fav){
        search = false;
        this.fav = fav;
        this.scenario = scenario;
        searchKeywords = "";
        searched = 0;
        current_card = 0;
        if(fav) {
            card = false;
            setFavView();
        }else{
            card = true;
            setCardView();
        }
        updateList();
    }

    /**
     * Enters search mode on the first call, then runs one search per call. Incrementing searched
     * first means a slower thread for an earlier keyword cannot post. For example, typing "ca"
     * then "cat" gives ids 1 and 2, and thread 1 drops its results. A blank keyword clears the
     * list at once on the caller's thread.
     */
    public void newSearch(String word){
        if(!search){
            fav = false;
            scenario = "";
            card = false;
            search = true;
            setSearchView();
        }
        searchKeywords = word;
        searched++;
        if(searchKeywords.trim().length()>0){
            startSearch(word);
        }else{
            parent_view.removeAllViews();
        }
    }
    public boolean isCard(){
        SharedClass.appendLog("isCard "+card+" "+search+" "+fav);
        return card;
    }

    public boolean isFavourite(){
        return fav;
    }

    public boolean isSearch(){
        return search;
    }
    /**
     * Takes the mode from the fragment arguments on first creation and from the saved bundle on
     * recreation. A missing "keyword" becomes an empty string, so later trim() calls never see
     * null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try{
            super.onCreate(savedInstanceState);

            keep = false;
            if(savedInstanceState==null){
                SharedClass.appendLog("From Learner: NULL State "+scenario);
                scenario = getArguments().getString("name");
                search = getArguments().getBoolean("search",false);
                fav = getArguments().getBoolean("favourite",false);
                card = getArguments().getBoolean("card",false);
                current_card = getArguments().getInt("current_index",0);
                searchKeywords = getArguments().getString("keyword");
                if(searchKeywords==null){
                    searchKeywords = "";
                }
            }else{
                SharedClass.appendLog("From Learner: NOT NULL State "+scenario);
                search = savedInstanceState.getBoolean("search",false);
                fav = savedInstanceState.getBoolean("favourite",false);
                card = savedInstanceState.getBoolean("card",false);
                edit = savedInstanceState.getBoolean("edit",false);
                searchKeywords = savedInstanceState.getString("keyword");
                if(searchKeywords==null){
                    searchKeywords = "";
                }
                // The scenario name is read back only in scenario mode. The card index is read
                // back only in card mode and defaults to 0 when absent.
                if(!fav&&!search)
                    scenario = savedInstanceState.getString("scenario");
                if(card){
                    current_card = savedInstanceState.getInt("current_index",0);
                    SharedClass.appendLog("get current "+current_card+" "+scenario);
                }
                SharedClass.appendLog("From Learner: load Bundle "+scenario);

            }

            fav_adapter = null;

            SharedClass.appendLog("value fav "+fav);
            keep = false;

            // Kept in a field because the load and search threads inflate their list views with
            // it.
            inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // A fresh counter, so newSearch or the text watcher starts numbering searches again
            // from 1.
            searched = 0;
            SharedClass.appendLog(scenario+" create "+current_card);

        }catch(Exception e){
            SharedClass.appendLog(e);
        }
    }

    @Override
    public void onPause() {
        SharedClass.appendLog("Learner Pause "+scenario);
        super.onPause();
    }
    @Override
    public void onDestroy() {
        // Search results are cleared on destroy; scenario and favourites views are left as they
        // are.
        if(search){
            search = false;
            if(parent_view!=null)
                parent_view.removeAllViews();
        }
        SharedClass.appendLog("LearnerFrag Destroy "+scenario+" "+card);
        super.onDestroy();
    }

    /**
     * Rebuilds the list on a new thread for the scenario current at call time. Each view is built
     * off the UI thread and handed to addTermHandler. Any exception in onCreate or in the fragment
     * state only affects which branch runs.
     */
    public void updateList(){
        class loadRunnable implements Runnable {
            /**
             * Snapshot of the scenario when the load began; comparing it with the live field lets
             * the thread stop as soon as the user picks another scenario.
             */
            String cur_scenario;
            public loadRunnable(String cur_scenario){
                this.cur_scenario = cur_scenario;
            }
            @Override
            public void run() {
                if(getActivity()==null||getActivity().isFinishing()||isRemoving()){
                    return;
                }
                // Queued before any add, so the old views are removed before the new groups
                // appear.
                clearTermHandler.sendMessage(new Message());
                if(!fav){
                    fav_adapter = null;
                    // Quits when the scenario has no term list or was changed before the thread
                    // started.
                    if(!SharedClass.data_term_list.containsKey(cur_scenario)||!LearnerFragment.this.scenario.equals(cur_scenario)){
                        return;
                    }
                    Iterator<Term> itr = SharedClass.data_term_list.get(cur_scenario).iterator();
                    TermListAdapter adapter = null;
                    View termView = null;
                    int count_subscenario = 0;
                    String current_subScenario = "";
                    if(itr==null){
                        return;
                    }
                    // Terms are grouped by consecutive category. Each time the category changes,
                    // the finished group is posted and a new titled group view is inflated. Terms
                    // of other scenarios in the list are skipped.
                    while(itr.hasNext()){
                        if(!scenario.equals(cur_scenario))
                            return;
                        Term cur_term = itr.next();
                        if(cur_term.getScenario().equals(cur_scenario)){
                            if(!current_subScenario.equals(cur_term.getCategory())){
                                // No group exists yet for the first term, so nothing is posted
                                // until the first category change.
                                if(adapter!=null&&termView!=null){
                                    count_subscenario++;
                                    if(scenario.equals(cur_scenario)){
                                        Message msg = new Message();
                                        Bundle data = new Bundle();
                                        data.putString("scenario", cur_scenario);
                                        msg.obj = termView;
                                        msg.what = -1;
                                        msg.setData(data);
                                        addTermHandler.sendMessage(msg);
                                    }
                                }
                                current_subScenario = cur_term.getCategory();
                                termView = inflater.inflate(R.layout.term_list, null);
                                TextView subscenario_title = (TextView)termView.findViewById(R.id.category_title);
                                LinearLayout term_listview = (LinearLayout)termView.findViewById(R.id.term_list);
                                ArrayList<Term> term_list = new ArrayList<Term>();
                                subscenario_title.setText(current_subScenario);
                                subscenario_title.setVisibility(View.VISIBLE);
                                // The adapter needs a live activity. If it has gone, adapter stays
                                // null and the loop returns at the next term.
                                if(getActivity()!=null&&!getActivity().isFinishing()&&!isRemoving()){
                                    adapter = new TermListAdapter(getActivity(),R.layout.term_list_item,term_list,inflater,term_listview,false,false);
                                }
                            }
                            if(adapter!=null){
                                // Each term is added as a duplicate, not as the instance stored in
                                // SharedClass.data_term_list.
                                Term new_term = cur_term.duplicate();// we need to copy it again
                                adapter.addTerm(new_term);
                            }else
                                return;
                        }
                    }
                    // Posts the final group, which the loop never reaches. Example: categories A,
                    // A, B post group A mid-loop (count 1) and group B here (count 2), so both
                    // titles show. Categories A, A alone give a count of 1, so the title and
                    // shading are hidden.
                    if(adapter!=null&&termView!=null){
                        ++count_subscenario;
                        if(count_subscenario==1){
                            termView.findViewById(R.id.category_title).setVisibility(View.GONE);
                            termView.findViewById(R.id.shading).setVisibility(View.GONE);
                        }
                        if(scenario.equals(cur_scenario)){
                            Message msg = new Message();
                            Bundle data = new Bundle();
                            data.putString("scenario", cur_scenario);
                            msg.obj = termView;
                            msg.setData(data);
                            addTermHandler.sendMessage(msg);
                        }
                    }

                }else{
                    try{
                        // Favourites mode builds one list filled from the helper, titled with the
                        // favourite count. It is stored in fav_adapter for the edit and clear
                        // buttons and posted without scenario data so addTermHandler treats it as
                        // favourites.
                        View termView = inflater.inflate(R.layout.term_list, null);
                        if(termView!=null){
                            LinearLayout term_listview = (LinearLayout)termView.findViewById(R.id.term_list);
                            ArrayList<Term> term_list = new ArrayList<Term>();
                            TermListAdapter adapter = new TermListAdapter(getActivity(),R.layout.term_list_item,term_list,inflater,term_listview,fav,search);
                            SharedClass.helper.retrivalFavourite(adapter);
                            ((TextView)termView.findViewById(R.id.category_title)).setText(getActivity().getResources().getString(R.string.fav)+" ("+SharedClass.helper.checkFavNum()+")");
                            adapter.notifyDataSetChanged();
                            fav_adapter = adapter;
                            if(getActivity()!=null&&!getActivity().isFinishing()&&!isRemoving()){
                                Message msg = new Message();
                                msg.obj = termView;
                                msg.what = -1;
                                addTermHandler.sendMessage(msg);
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                // Reached only when no early return fired above.
                keep = true;
            }
        }
        // A new thread is started on every call; older threads stop only through the scenario and
        // lifecycle checks in run.
        Thread thread = new Thread(new loadRunnable(scenario));
        thread.start();
    }

    /**
     * Searches all unlocked scenarios on a new thread. It builds one results view with at most
     * SharedClass.max_search_no matches and posts it only if its search id is still current.
     */
    public void startSearch(String keyword) {
        class searchRunnable implements Runnable {
            int id = -1;
            String word;
            public searchRunnable(int id,String word){
                this.word = word;
                this.id = id;
            }
            @Override
            public void run() {
                // Skips the whole search when a newer keyword has already been entered or the
                // activity is gone.
                if(id!=searched||getActivity()==null||getActivity().isFinishing()){
                    return;
                }
                boolean removing = LearnerFragment.this.isRemoving();
                try{
                    if(!removing){
                        clearsearchTermHandler.sendMessage(new Message());
                        int count = 0;
                        ArrayList<Term> term_list = new ArrayList<Term>();
                        View termView = inflater.inflate(R.layout.term_list, null);
                        LinearLayout term_listview = (LinearLayout)termView.findViewById(R.id.term_list);
                        TermListAdapter adapter = new TermListAdapter(getActivity(),R.layout.term_list_item,term_list,inflater,term_listview,fav,true);
                        // The match cap applies across all scenarios together. For example, with a
                        // cap of 50 and 30 matches in the first unlocked scenario, the second can
                        // add only 20 and the loop then stops.
                        for(int i=0;i<SharedClass.scenario_list.size()&&count<SharedClass.max_search_no;i++){
                            Scenario cur_scenario = SharedClass.scenario_list.get(i);
                            if(!cur_scenario.getUnlock())
                                continue;
                            if(SharedClass.data_term_list.containsKey(cur_scenario.getName())){
                                Iterator<Term> itr = SharedClass.data_term_list.get(cur_scenario.getName()).iterator();
                                if(itr==null){
                                    continue;
                                }

                                while(itr.hasNext()){
                                    Term cur_term = itr.next();
                                    if(cur_term.containWord(word)){
                                        Term new_term = cur_term.duplicate();
                                        adapter.addTerm(new_term);
                                        count++;
                                    }
                                    if(count>=SharedClass.max_search_no)
                                        break;
                                }

                                // The title count is refreshed after each scenario that yielded
                                // matches, from the adapter's running total.
                                if(getActivity()!=null&&!isRemoving()&&count>0){
                                    ((TextView)termView.findViewById(R.id.category_title)).setText(getActivity().getString(R.string.search)+" ("+adapter.getCount()+")");
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        // Checked again because typing may have moved on during the scan.
                        // searchKeywords is updated only for the search still current, and an
                        // empty result posts nothing, leaving the list cleared.
                        if(id==searched){
                            searchKeywords = word;
                            Message msg = new Message();
                            msg.obj = termView;
                            msg.what = id;
                            if(count>0)
                                addTermHandler.sendMessage(msg);
                        }
                    }

                }catch (Exception e){
                    e.printStackTrace();
                    SharedClass.appendLog(e);
                }
            }
        }
        // The current counter value becomes this thread's id; callers must increment searched
        // before calling.
        Thread thread = new Thread(new searchRunnable(searched,keyword));
        thread.start();
    }

    public View onCreateView(LayoutInflater view_inflater, ViewGroup container,Bundle savedInstanceState) {
        View v = view_inflater.inflate(R.layout.main_interface, container, false);
        root = v;
        SharedClass.appendLog(scenario+" create view "+current_card);
        keyword_view = (EditText)v.findViewById(R.id.search_keyword);
        parent_view_card = (ViewPager)v.findViewById(R.id.card_view_wrapper);
        btn_clear_all = v.findViewById(R.id.btn_clear_all);
        // Asks for confirmation, then deletes all favourites and leaves the emptied list. Portrait
        // goes back; landscape tells the side menu to change scenario and clears the back stack.
        // Exceptions are swallowed.
        btn_clear_all.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                try{
                    DialogInterface.OnClickListener listener_yes = new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            if(SharedClass.helper!=null){
                                SharedClass.helper.deleteAllFav();
                                clearTermHandler.sendMessage(new Message());
                                try{
                                    if(!SharedClass.isLandscape(getActivity()))
                                        getActivity().onBackPressed();
                                    else{
                                        ((LeftMenuScenarioFragment)getFragmentManager().findFragmentById(R.id.menu_fragment)).changeScenario(-2);
                                        SharedClass.clearBackStack(getFragmentManager());
                                    }
                                }catch(Exception e){

                                }
                            }
                            dialog.cancel();
                        }
                    };
                    DialogInterface.OnClickListener listener_no = new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    };
                    AlertDialog.Builder lv_Builder = new AlertDialog.Builder(getActivity());
                    final View dialoglayout = ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.center_dialog, null);
                    lv_Builder.setView(dialoglayout);
                    dialoglayout.findViewById(R.id.dialog_title).setVisibility(View.GONE);
                    dialoglayout.findViewById(R.id.dialog_spacer).setVisibility(View.GONE);
                    ((TextView)dialoglayout.findViewById(R.id.dialog_msg)).setText(getString(R.string.del_all_his)+"?");
                    lv_Builder.setPositiveButton(getActivity().getResources().getString(R.string.yes), listener_yes);
                    lv_Builder.setNegativeButton(getActivity().getResources().getString(R.string.no), listener_no);
                    AlertDialog alertDialog = lv_Builder.create();
                    // On large screens the dialog is given a fixed width of 450; elsewhere it
                    // spans the window.
                    if(SharedClass.isLargeScreen(getActivity()))
                        alertDialog.getWindow().setLayout(450,LinearLayout.LayoutParams.WRAP_CONTENT);
                    else
                        alertDialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                    alertDialog.show();
                }catch(Exception e){

                }
            }
        });
        btn_edit = v.findViewById(R.id.btn_edit);
        // Toggles favourites edit mode. The label switches between edit and done, clear-all is
        // shown only while editing, and the edit flag is saved so a recreated fragment can restore
        // it.
        btn_edit.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(fav_adapter!=null){
                    if(fav_adapter.getEditable()){
                        ((TextView)btn_edit.findViewById(R.id.btn_edit_text)).setText(R.string.edit);
                        fav_adapter.hideEdit();
                        btn_clear_all.setVisibility(View.GONE);
                        edit = false;
                    }else{
                        ((TextView)btn_edit.findViewById(R.id.btn_edit_text)).setText(R.string.done);
                        fav_adapter.showEdit();
                        btn_clear_all.setVisibility(View.VISIBLE);
                        edit = true;
                    }

                }
            }
        });
        header = (TextView)v.findViewById(R.id.scenario_title);
        btn_fav = v.findViewById(R.id.btn_favourite_main);
        // With no favourites it shows an information dialog. Otherwise, large screens swap this
        // fragment for a favourites LearnerFragment on the back stack, and smaller screens start
        // the Learner activity with the favourite extra.
        btn_fav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedClass.appendLog("fav click");
                keep = false;
                if(SharedClass.helper.checkFavNum()==0){
                    try{
                        AlertDialog.Builder lv_Builder = new AlertDialog.Builder(getActivity());
                        View dialoglayout = ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.center_dialog, null);
                        lv_Builder.setView(dialoglayout);
                        ((TextView)dialoglayout.findViewById(R.id.dialog_title)).setText(R.string.no_favourite);
                        ((TextView)dialoglayout.findViewById(R.id.dialog_msg)).setText(R.string.no_favourite_msg);
                        lv_Builder.setNeutralButton(getActivity().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,int which) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog alertDialog = lv_Builder.create();
                        if(SharedClass.isLargeScreen(getActivity()))
                            alertDialog.getWindow().setLayout(450,LinearLayout.LayoutParams.WRAP_CONTENT);
                        else
                            alertDialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                        alertDialog.show();
                    }catch(Exception e){

                    }
                }else{
                    if(SharedClass.isLargeScreen(getActivity())){
                        Fragment newFragment = new LearnerFragment();
                        Bundle args = new Bundle();
                        args.putBoolean("favourite", true);
                        newFragment.setArguments(args);
                        // Remembers the pager page before this fragment is replaced.
                        current_card = parent_view_card.getCurrentItem();
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.replace(R.id.main_fragment, newFragment);
                        transaction.addToBackStack(null);
                        transaction.commit();
                    }else{
                        Intent intent = new Intent(getActivity(),Learner.class);
                        intent.putExtra("favourite", true);
                        getActivity().startActivity(intent);
                    }
                }
            }
        });
        scroll_view = (ScrollView)v.findViewById(R.id.scroll_view);
        scroll_view.setFadingEdgeLength(0);
        // Search takes priority over favourites, which take priority over scenario mode.
        if(search)
            setSearchView();
        else if(fav)
            setFavView();
        else
            setCardView();
        parent_view = (LinearLayout)v.findViewById(R.id.term_content);
        // The banner loads only in card mode for non-pro users. Before layout the footer width is
        // 0, so the width is worked out from the display. In landscape a density-scaled amount is
        // subtracted. Example: 1280 px wide at density 1.5 on a large screen gives 1280 − 320×1.5
        // = 800.
        if(!SharedClass.pro&&card){
            LinearLayout adView = (LinearLayout)v.findViewById(R.id.footer_main).findViewById(R.id.adView);
            if(adView.getWidth()==0){
                DisplayMetrics displaymetrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                float w = displaymetrics.widthPixels*1.0f;
                if(SharedClass.isLandscape(getActivity())){
                    if(SharedClass.isExtraLargeScreen(getActivity()))
                        w -= 468*displaymetrics.density;
                    else if(SharedClass.isLargeScreen(getActivity()))
                        w -= 320*displaymetrics.density;
                }
                SharedClass.loadAdMobBanner(getActivity(), adView,w);
            }else{
                SharedClass.loadAdMobBanner(getActivity(), adView);
            }
        }

        // Tapping the category area scrolls the list back to the top.
        v.findViewById(R.id.category_view).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                scroll_view.smoothScrollTo(0, 0);
            }
        });
        SharedClass.appendLog("create view "+current_card);
        return v;
    }
    public void onResume() {
        super.onResume();
        // The edit label and clear-all button are reset on resume.
        if(fav){
            ((TextView)btn_edit.findViewById(R.id.btn_edit_text)).setText(R.string.edit);
            btn_clear_all.setVisibility(View.GONE);
        }
        // Outside search mode the list is reloaded on every resume. In search mode the saved
        // keyword is written back to a search field instead.
        if(!search){
            updateList();
        }else{
            SharedClass.appendLog("Search "+searchKeywords);
            if(searchKeywords.trim().length()>0){
                // Landscape hands the keyword to the side menu's search field, and falls back to
                // this fragment's own field if that fails. The cursor is then placed after the
                // last character.
                if(SharedClass.isLandscape(getActivity())){
                    try{
                        LeftMenuScenarioFragment fragment = (LeftMenuScenarioFragment)getFragmentManager()
                                .findFragmentById(R.id.menu_fragment);
                        fragment.setSearchText(searchKeywords);
                    }catch(Exception e){
                        keyword_view.setText(searchKeywords);
                        int position=keyword_view.length();
                        Editable etext=keyword_view.getText();
                        Selection.setSelection(etext, position);
                    }
                }else{
                    // When setSearchView attached its TextWatcher, setting this text triggers
                    // afterTextChanged, which increments searched and runs the search again.
                    keyword_view.setText(searchKeywords);
                    int position=keyword_view.length();
                    Editable etext=keyword_view.getText();
                    Selection.setSelection(etext, position);
                }


            }
        }
        if(SharedClass.fb!=null)
            SharedClass.fb.extendToken();
        start = false;
        super.onResume();
    }
    /**
     * Saves the mode flags, keyword and edit state for onCreate to read back. The current card
     * index is not written here.
     */
    public void onSaveInstanceState(Bundle outState) {
        SharedClass.appendLog("From Learner: onSaveInstanceState");
        super.onSaveInstanceState(outState);
        outState.putString("scenario", scenario);
        outState.putString("search_scenario", SharedClass.search_scenario);
        outState.putBoolean("search_fav",SharedClass.search_fav);
        outState.putBoolean("search",search);
        outState.putBoolean("favourite",fav);
        outState.putString("keyword", searchKeywords);
        outState.putBoolean("card",card);
        outState.putBoolean("edit",edit);
        // Clearing the field after saving fires the TextWatcher if attached, which increments
        // searched and empties the list. The keyword survives through the saved "keyword" value.
        if(keyword_view!=null)
            keyword_view.setText("");
        SharedClass.appendLog("From Learner: onSaveInstanceState "+scenario+" "+current_card);
    }
    /**
     * Hides the card pager and the edit and favourites buttons. Outside card mode it shows the
     * list, and except on landscape large screens it also shows this fragment's own search box.
     */
    private void setSearchView(){
        header.setText(getActivity().getString(R.string.search));
        parent_view_card.setVisibility(View.GONE);
        btn_edit.setVisibility(View.GONE);
        btn_fav.setVisibility(View.GONE);
        setHasOptionsMenu(false);

        if(!card){
            scroll_view.setVisibility(View.VISIBLE);
            if(!SharedClass.isLandscape(getActivity())||!SharedClass.isLargeScreen(getActivity())){
                root.findViewById(R.id.category_view_inner).setPadding(0, 0, 0, 0);
                header.setVisibility(View.GONE);
                root.findViewById(R.id.search_view).setVisibility(View.VISIBLE);

                // Every call of setSearchView adds another watcher. Each edit increments searched
                // so pending searches drop their results, and a blank text clears the list.
                keyword_view.addTextChangedListener(new TextWatcher() {
                    public void beforeTextChanged(CharSequence s, int start, int count,int after) {

                    }
                    public void onTextChanged(CharSequence s, int start,int before, int count) {

                    }
                    public void afterTextChanged(Editable s) {
                        searched++;
                        if(s.toString().trim().length()>0){
                            SharedClass.appendLog("From Learner: search "+s.toString()+" "+searched);
                            startSearch(s.toString());
                        }else{
                            parent_view.removeAllViews();
                        }
                    }
                });
                // hide the soft keyboard when the results are touched
                scroll_view.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(keyword_view.getWindowToken(), 0);
                        return false;
                    }
                });
            }

        }
    }

    /**
     * Hides the pager and, outside card mode, shows the list with the edit button in place of the
     * favourites button. Only this mode enables the options menu.
     */
    private void setFavView(){
        parent_view_card.setVisibility(View.GONE);
        header.setText(getActivity().getResources().getString(R.string.fav));
        if(!card){
            scroll_view.setVisibility(View.VISIBLE);
            btn_fav.setVisibility(View.GONE);
            btn_edit.setVisibility(View.VISIBLE);
        }
        setHasOptionsMenu(true);
    }

    /**
     * Hides the list and edit button and titles the header with the scenario name. The favourites
     * button is hidden only on landscape large screens.
     */
    private void setCardView(){
        setHasOptionsMenu(false);
        scroll_view.setVisibility(View.GONE);
        btn_edit.setVisibility(View.GONE);
        header.setText(""+scenario);
        if(SharedClass.isLandscape(getActivity())&&SharedClass.isLargeScreen(getActivity()))
            btn_fav.setVisibility(View.GONE);
    }

    public String getScenario(){
        return scenario;
    }
}
