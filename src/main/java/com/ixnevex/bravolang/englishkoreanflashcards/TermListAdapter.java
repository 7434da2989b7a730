/*
 * Builds term rows by hand and appends them straight into a LinearLayout supplied by the caller,
 * so no AdapterView asks this adapter for views; the count and group/child methods only mirror the
 * backing list. addTerm stores a term and its id, then inflates its row with getView and adds it
 * to the parent. Tapping a row opens the card screen, as a fragment replacing main_fragment on
 * large screens or as a Learner activity otherwise, passing the collected ids and the tapped
 * term's index. showEdit and hideEdit toggle delete buttons on rows already added, and a confirmed
 * delete removes a favourite from the database and hides its row.
 */
package com.ixnevex.bravolang.englishkoreanflashcards;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class TermListAdapter extends ArrayAdapter<Term> {
	private ArrayList<Term> terms;
	/**
	 * Ids in the order addTerm received their terms; sent to the card screen as term_list, with
	 * current_index pointing into it.
	 */
	private ArrayList<String> term_id;
	private Activity mContext;
	private LinearLayout parent;
	private LayoutInflater inflater;
	private boolean fav=false;
	private boolean search=false;
	private boolean edittable=false;
	
	/**
	 * The superclass gets no list, so its own storage stays empty and getCount is overridden to
	 * read terms.
	 */
	public TermListAdapter(Activity c, int textViewResourceId,ArrayList<Term> terms,LayoutInflater inflater,LinearLayout parent,boolean fav,boolean search) {
		super(c, textViewResourceId);
		this.terms=terms;
		this.term_id=new ArrayList<String>();
		this.mContext=c;
		this.inflater=inflater;
		this.parent=parent;
		this.fav=fav;
		this.search=search;
		this.edittable=false;
	}
    
	public long getChildId(int groupPosition, int childPosition) {
		return groupPosition;
	}

	public int getChildrenCount(int groupPosition) {
		return 1;
	}

	@Override
	public int getCount(){
		return this.terms.size();
	}
	
	/**
	 * Inflates a fresh translation panel and registers it as the term's back view, which
	 * expandGroup and collapseGroup later show or hide. If the term is null the inflated layout is
	 * returned unfilled.
	 */
	public View getChildView(int position) {
		View v=inflater.inflate(R.layout.term_list_item_translate, null);
		Term t=this.terms.get(position);
		if(t!=null){	
			LinearLayout chinese_view=((LinearLayout) v.findViewById(R.id.term_learn)); 
			this.terms.get(position).setBackView(chinese_view);
			
			String translate=t.getTranslate();
			String translate_pinyin=t.getTranslatePinYin();
			
			chinese_view.removeAllViews();
			
			View view_chinese_word=inflater.inflate(R.layout.chinese_word, null);
			
			TextView view_pinyin=(TextView) view_chinese_word.findViewById(R.id.pinyin);
			view_pinyin.setText(translate_pinyin);
			
			TextView view_word=((TextView) view_chinese_word.findViewById(R.id.word));
			view_word.setText(translate);
			
			chinese_view.addView(view_chinese_word);
		}
		return v;
	}

	public Term getGroup(int groupPosition) {
		// An index at or past the end yields null instead of throwing; a negative index still
		// throws.
		return groupPosition<this.terms.size()?this.terms.get(groupPosition):null;
	}

	public int getGroupCount() {
		return this.terms.size();
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	/**
	 * Inflates a new row on every call, with no view reuse. Favourites widen the left view to wrap
	 * content; search shows the English term and pinyin; otherwise the delete button is hidden.
	 */
	public View getView(int position) {
		View v=inflater.inflate(R.layout.term_list_item, null);
		Term t=this.terms.get(position);
		if(t!=null){
			ImageButton button = (ImageButton) v.findViewById(R.id.btn_addfavourite);
			View btn_del=v.findViewById(R.id.del);
			// The position tag lets the delete listener set in showEdit find this row's term.
			btn_del.setTag(position);
			
			String translate=t.getTranslate();
			
			if(this.fav){
				LinearLayout left_view=(LinearLayout) v.findViewById(R.id.term_left_view);
				left_view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
			}else{
				if(this.search){
					btn_del.setVisibility(View.GONE);
					String translate_pinyin=t.getTranslatePinYin();
					TextView text_view=(TextView) v.findViewById(R.id.term_english);
					text_view.setText(t.getTerm());
					text_view.setVisibility(View.VISIBLE);
					
					TextView text_view1=(TextView) v.findViewById(R.id.pinyin);
					text_view1.setText(translate_pinyin);
					text_view1.setVisibility(View.VISIBLE);
				}else{
					
					btn_del.setVisibility(View.GONE);
				}
			}
			
			TextView text_view=(TextView) v.findViewById(R.id.word);
			if(this.search){
				text_view.setText(t.getTranslate());
			}else{
				// Picks the visible text from the global mode: 1 shows the term, 2 the
				// translation, 3 the pinyin, and any other value the translation. Search mode
				// ignores this setting.
				switch(SharedClass.type){
					case 1:
						text_view.setText(t.getTerm());
						break;
					case 2:
						text_view.setText(t.getTranslate());
						break;
					case 3:
						text_view.setText(t.getTranslatePinYin());
						break;
					default:
						text_view.setText(t.getTranslate());
						break;
				}
			}
			// Read back in the click listener to find the tapped term.
			v.setTag(position);
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view){
					if(mContext!=null&&!mContext.isFinishing()){
						// Clicks that arrive while the main fragment is being removed are ignored.
						if(((FragmentActivity) mContext).getSupportFragmentManager().findFragmentById(R.id.main_fragment).isRemoving()){
							return;
						}
						final int position=(Integer) view.getTag();
						final Term open_target=TermListAdapter.this.getGroup(position);
						if(open_target!=null){
							if(SharedClass.isLargeScreen(mContext)){
								Fragment newFragment=new CardFragment();
								Bundle args=new Bundle();
								args.putBoolean("favourite", fav);
								args.putBoolean("search", search);
								args.putBoolean("card", true);
								// indexOf returns -1 when the id was never added. Example: after
								// addTerm with ids a, b, c, tapping the row for b sends
								// current_index 1.
								args.putInt("current_index", term_id.indexOf(open_target.getId()));
								args.putStringArrayList("term_list", term_id);
								// The scenario name is only passed when browsing a scenario, not
								// favourites or search results.
								if(!search&&!fav){
									args.putString("name", open_target.getScenario());
								}
								newFragment.setArguments(args);
								FragmentTransaction transaction=((FragmentActivity) mContext).getSupportFragmentManager().beginTransaction();
								transaction.replace(R.id.main_fragment, newFragment);
								transaction.addToBackStack(null);
	
								transaction.commit();
							}else{
								Intent intent=new Intent(mContext, Learner.class);
								if(!search&&!fav){
									intent.putExtra("name", open_target.getScenario());
								}
								intent.putExtra("favourite", fav);
								intent.putExtra("search", search);
								intent.putExtra("card", true);
								intent.putExtra("current_index", term_id.indexOf(open_target.getId()));
								intent.putStringArrayListExtra("term_list", term_id);
								
								SharedClass.appendLog(open_target.getTerm()+" click");
								// These checks repeat right before launching, after the intent was
								// built and the log call ran.
								if(mContext==null){
									return;
								}
								if(mContext.isFinishing()){
									return;
								}
								if(((FragmentActivity) mContext).getSupportFragmentManager().findFragmentById(R.id.main_fragment).isRemoving()){
									return;
								}
								
								mContext.startActivity(intent);
							}
						}
					}
				}
			});

			// Kept on the term so a confirmed delete can hide this exact row.
			t.setView(v);
		}

		return v;
	}
	
	/**
	 * Needs both front and back views already set on the term; the back view comes from
	 * getChildView.
	 */
	public void expandGroup(Term term) {
		term.setExpand(true);
		term.getFrontView().setSelected(true);
		term.getBackView().setVisibility(View.VISIBLE);
	}
	
	public void collapseGroup(Term term) {
		term.setExpand(false);
		term.getFrontView().setSelected(false);
		term.getBackView().setVisibility(View.GONE);
	}
    
    public void addTerm(Term term){
    	this.terms.add(term);
    	this.term_id.add(term.getId());
    	// getGroupCount()-1 is the index of the term just appended, so the row's position tag
    	// matches its list index.
    	this.parent.addView(this.getView(getGroupCount()-1));
    }
    
    /**
     * Pairs the parent's i-th child with terms.get(i), so it relies on rows having been added in
     * list order. Rows stop responding to taps while delete buttons are shown.
     */
    public void showEdit(){
    	for(int i=0;i<this.parent.getChildCount();i++){
    		View v= this.parent.getChildAt(i);
    		final Term t=this.terms.get(i);
    		if(t!=null&&v!=null){
	    		v.setClickable(false);
	    		v.setLongClickable(false);
	    		View btn_del=v.findViewById(R.id.del);
	    		btn_del.setVisibility(View.VISIBLE);
	    		btn_del.setOnClickListener(new ImageView.OnClickListener() {		
		            public void onClick(View button){
		            	// The button's position tag selects the term, so the index stays right
		            	// even after earlier rows were hidden.
		            	final View target=TermListAdapter.this.terms.get((Integer) button.getTag()).getView();
		            	final String id=TermListAdapter.this.terms.get((Integer) button.getTag()).getId();
		            	try{
		    		    	final String tid=id;
		    		    	
		    		    	DialogInterface.OnClickListener listener_yes = new DialogInterface.OnClickListener(){
		            			public void onClick(DialogInterface dialog, int id){		
			    		    		// The term stays in terms and only its id leaves term_id, so
			    		    		// other rows' position tags keep matching the list. The title
			    		    		// two layout levels above the parent is then refreshed with
			    		    		// the new favourite count.
			    		    		SharedClass.helper.deleteFav(tid);
			    		    		term_id.remove(tid);
			    		    		target.setVisibility(View.GONE);
			    		    		TextView fav_title=(TextView) ((View) parent.getParent().getParent()).findViewById(R.id.category_title);
			    		    		fav_title.setText(mContext.getResources().getString(R.string.fav)+" ("+SharedClass.helper.checkFavNum()+")");
		            			} 
		    		    	};
		    		    	DialogInterface.OnClickListener listener_no = new DialogInterface.OnClickListener(){
		                    	public void onClick(DialogInterface dialog, int id){
		                    		dialog.cancel();
		                    	}
		    		    	};
		    		    	
	    		            AlertDialog.Builder lv_Builder = new AlertDialog.Builder(mContext);
	    		            final LayoutInflater lv_inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    		            View dialoglayout = lv_inflater.inflate(R.layout.center_dialog, null);
	    		    		
	    		    		lv_Builder.setView(dialoglayout);
	    		    		dialoglayout.findViewById(R.id.dialog_title).setVisibility(View.GONE);
	    		    		dialoglayout.findViewById(R.id.dialog_spacer).setVisibility(View.GONE);
	    					((TextView) dialoglayout.findViewById(R.id.dialog_msg)).setText(R.string.delete_msg);
	    					lv_Builder.setPositiveButton(mContext.getResources().getString(R.string.yes),listener_yes);
	    					lv_Builder.setNegativeButton(mContext.getResources().getString(R.string.no),listener_no);
		    	    	    AlertDialog alertDialog = lv_Builder.create();

		                    if(SharedClass.isLargeScreen(mContext)){
		    	        		// Large screens get a fixed width of 450 pixels; other screens use
		    	        		// the full width.
		    	        		alertDialog.getWindow().setLayout(450,LinearLayout.LayoutParams.WRAP_CONTENT); 
		    		        }else{
		    		        	alertDialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);  
		    		        }
		                    alertDialog.show();
	            		}catch(Exception e){}
		            } 
	    		});
    		}
    	}  
    	this.edittable=true;
    }
    
    /**
     * Restores row taps and hides the delete buttons; the delete listeners stay attached but
     * cannot be reached while hidden.
     */
    public void hideEdit(){
    	for(int i=0;i<this.parent.getChildCount();i++){
    		View v= this.parent.getChildAt(i);
    		final Term t=this.terms.get(i);
    		if(t!=null&&v!=null){
	    		v.setClickable(true);
	    		v.setLongClickable(true);
	    		View btn_del=v.findViewById(R.id.del);
	    		btn_del.setVisibility(View.GONE);
    		}
    	}  
    	this.edittable=false;
    }
    
    /**
     * True between showEdit and the next hideEdit.
     */
    public boolean getEditable(){
    	return this.edittable;
    }
}
