/*
 * Builds one flashcard page per Term for a ViewPager, taking each page's view from the
 * TermCardAdapter and sizing the text on both card faces to the screen. The constructor works out
 * a padding from the screen height once. instantiateItem applies that padding, writes the "n /
 * total" counters, and then sizes the back term and pinyin, taking each row's height from the
 * space left before it sizes the front translation and the back sentences. Two adjustFont
 * overloads do the sizing: one fits a box of given width, height and line count in dp, and the
 * other sets an sp size that fills a target width, capped at a maximum. Pages are removed through
 * the Term, which holds the page view.
 */
package com.ixnevex.bravolang.englishkoreanflashcards;

import android.app.Activity;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

public class CardPageAdapter extends PagerAdapter{
    ArrayList<Term> terms;
    Activity activity;
    TermCardAdapter adapter;
    /**
     * Screen size from the constructor, kept as double so the layout arithmetic in instantiateItem
     * stays fractional.
     */
    double height;
    double width;
    double statusHeight;
    int padding=0;

    public CardPageAdapter(ArrayList<Term> terms,Activity activity,TermCardAdapter term_adapter,int height,int width){
        this.terms=terms;
        this.activity=activity;
        this.adapter=term_adapter;
        this.height=height;
        this.width=width;
        statusHeight=0;
        // Padding is 5.5% of the height, so 1000 gives 55; large screens use 6% scaled by density
        // instead, so 1000 at density 2 gives 120, truncated by the int cast.
        padding=(int)(height*0.055d);
        if(SharedClass.isLargeScreen(activity)){
            padding=(int)(height*0.06*activity.getResources().getDisplayMetrics().density);
        }
    }
    @Override
    public int getCount() {
        // One page per term; the pager reads this count, so changes to the list must be followed
        // by notifyDataSetChanged.
        return terms.size();
    }
    public Term getItem(int position){
        return terms.get(position);
    }
    @Override
    public boolean isViewFromObject(View view, Object o) {
        // Identity test: instantiateItem returns the page view itself as its key.
        return view==o;
    }
    @Override
    public Object instantiateItem(View collection, int position){
        // Both faces are looked up inside the view from the TermCardAdapter, and each face carries
        // its own page counter.
        View parent=adapter.getView(position);
        View front_view=parent.findViewById(R.id.front_view);
        View back_view=parent.findViewById(R.id.back_view);
        TextView pages_view=(TextView)front_view.findViewById(R.id.pages);
        // position + 1 is added as ints before the string concatenation, so position 0 of 10 shows
        // "1 / 10".
        pages_view.setText(position+1+" / "+getCount());
        pages_view=(TextView)back_view.findViewById(R.id.pages);
        pages_view.setText(position+1+" / "+getCount());

        float phoneDensity=activity.getResources().getDisplayMetrics().density;

        front_view.setPadding(padding,padding,padding,padding);
        back_view.setPadding(padding,padding,padding,padding);
        TextView view_translate=(TextView)front_view.findViewById(R.id.translate);
        // Base and maximum sizes for the sp overload are 25 and 90 by default; extra-large screens
        // are checked before large ones, and portrait gets larger values, e.g. 60 and 140 on
        // extra-large portrait.
        int word_view_size=25;
        int word_view_size_max=90;
        if(SharedClass.isExtraLargeScreen(activity)){
            if(SharedClass.isLandscape(activity)){
                word_view_size=40;
                word_view_size_max=90;
            }else {
                word_view_size=60;
                word_view_size_max=140;
            }
        }else if(SharedClass.isLargeScreen(activity)){
            if(SharedClass.isLandscape(activity)){
                word_view_size=30;
                word_view_size_max=60;
            }else {
                word_view_size=50;
                word_view_size_max=120;
            }
        }
        //Frame dimensions
        double output_height_remain=height-135.0f*phoneDensity-padding*2;
        double output_width_remain=width-padding*2;
        // The space left for text is the height minus 135dp minus padding on both sides, e.g. 1000
        // − 270 − 110 = 620 at density 2 and padding 55. The term row and the pinyin row each take
        // 15% of it, which is 93.
        double word_height=output_height_remain*0.15;
        //word textview
        TextView word_textview=(TextView)back_view.findViewById(R.id.term);
        // On large screens the term is sized to 60% of the screen width, starting 10 below the
        // base size and capped at half the maximum; on other screens it fits one line of a box
        // that is 70% wide and word_height tall.
        if(SharedClass.isLargeScreen(activity))
            adjustFont(word_textview,phoneDensity,word_textview.getText().toString(),word_view_size-10,1,word_view_size_max/2,true,width*0.6f);
        else
            adjustFont(word_textview,phoneDensity,word_textview.getText().toString(),output_width_remain*0.7,word_height,1);
        // Each row's height is taken from the remaining space, so after the term and pinyin rows
        // 620 becomes 434 for the translation.
        output_height_remain=output_height_remain-word_height;

        //pinyin textview
        TextView pinyin_textview=(TextView)back_view.findViewById(R.id.pinyin);
        if(SharedClass.isLargeScreen(activity)){
            adjustFont(pinyin_textview,phoneDensity,pinyin_textview.getText().toString(),word_view_size-10,1,word_view_size_max/2,true,width*0.7f);
        } else {
            adjustFont(pinyin_textview, phoneDensity, pinyin_textview.getText().toString(), output_width_remain * 0.8, word_height, 1);
        }
        output_height_remain=output_height_remain-word_height;

        //front term textview
        int max_line=1;
        boolean single_line=false;
        // On small screens a type 1 translation of a single word sets single_line, which the sp
        // overload uses to size by the whole text; other types get two lines.
        if(!SharedClass.isLargeScreen(activity)){
            if(SharedClass.type==1) {
                if (view_translate.getText().toString().split(" ").length < 2) {
                    single_line = true;
                }
            }else{
                max_line=2;
            }
        }

        if(SharedClass.type==1) {
            if (SharedClass.isLandscape(activity)){
                adjustFont(view_translate, phoneDensity, view_translate.getText().toString(), word_view_size, max_line, word_view_size_max, single_line, width*0.8f);
            }else {
                // Several words in portrait get two lines; dividing by min(1, density) enlarges
                // the box only where density is below 1, e.g. a third larger at 0.75.
                if (view_translate.getText().toString().split(" ").length > 1) {
                    adjustFont(view_translate, phoneDensity, view_translate.getText().toString(), output_width_remain*0.7/Math.min(1.0f,phoneDensity), output_height_remain*0.7 / Math.min(1.0f, phoneDensity) - 20.0f * phoneDensity, 2);
                } else {
                    adjustFont(view_translate, phoneDensity, view_translate.getText().toString(), output_width_remain * 0.7d, output_height_remain*0.6d - 20.0d * phoneDensity, 1);
                }
            }
        }else if(SharedClass.type==2){
            if(SharedClass.isExtraLargeScreen(activity) && !SharedClass.isLandscape(activity)) {
                adjustFont(view_translate, phoneDensity, view_translate.getText().toString(), word_view_size, 2, 120, single_line, width * 1.2f);
            }else if(SharedClass.isExtraLargeScreen(activity) && SharedClass.isLandscape(activity)) {
                adjustFont(view_translate, phoneDensity, view_translate.getText().toString(), word_view_size, 2, 120, single_line, width * 0.8f);
            }else if(!SharedClass.isLargeScreen(activity)) {
                // This counts characters, not words: anything longer than one character gets two
                // lines, and a single character gets one line in a narrower, taller box.
                if (view_translate.getText().toString().length() > 1) {
                    adjustFont(view_translate, phoneDensity, view_translate.getText().toString(), output_width_remain * 0.8d, output_height_remain*0.6d - 20.0d * phoneDensity, 2);
                } else {
                    adjustFont(view_translate, phoneDensity, view_translate.getText().toString(), output_width_remain * 0.5d, output_height_remain*0.8d - 20.0d * phoneDensity, 1);
                }
            }else if(SharedClass.isLargeScreen(activity) && !SharedClass.isLandscape(activity)) {
                adjustFont(view_translate, phoneDensity, view_translate.getText().toString(), word_view_size, 2, 200, single_line, width * 0.8f);
            }else{
                adjustFont(view_translate, phoneDensity, view_translate.getText().toString(), word_view_size, 2, 90, single_line, width * 0.8f);
            }
        }else{
            // Other types start at 1.5 times the base size across the full width on large screens,
            // and fit up to three lines on small ones.
            if(SharedClass.isLargeScreen(activity))
                adjustFont(view_translate,phoneDensity,view_translate.getText().toString(),(int)(word_view_size*1.5),2,word_view_size_max,false,width);
            else
                adjustFont(view_translate, phoneDensity, view_translate.getText().toString(), output_width_remain*0.7/Math.min(1.0f,phoneDensity), output_height_remain*0.7 / Math.min(1.0f, phoneDensity) - 20.0f * phoneDensity, 3);
        }

        if(SharedClass.type!=2){
            view_translate.setTypeface(Typeface.DEFAULT,Typeface.BOLD);
        }
        // The back face's translate view uses the same screen branches as type 2, whatever the
        // type, except that a single character gets half the height instead of 0.8.
        TextView sentences=(TextView)back_view.findViewById(R.id.translate);
        sentences.setVisibility(View.VISIBLE);
        if(SharedClass.isExtraLargeScreen(activity) && !SharedClass.isLandscape(activity)) {
            adjustFont(sentences, phoneDensity, sentences.getText().toString(), word_view_size, 2, 120, single_line, width * 1.2f);
        }else if(SharedClass.isExtraLargeScreen(activity) && SharedClass.isLandscape(activity)) {
            adjustFont(sentences, phoneDensity, sentences.getText().toString(), word_view_size, 2, 120, single_line, width * 0.8f);
        }else if(!SharedClass.isLargeScreen(activity)) {
            if (sentences.getText().toString().length() > 1) {
                adjustFont(sentences, phoneDensity, sentences.getText().toString(), output_width_remain * 0.8d, output_height_remain*0.6d - 20.0d * phoneDensity, 2);
            } else {
                adjustFont(sentences, phoneDensity, sentences.getText().toString(), output_width_remain * 0.5d, output_height_remain * 0.5d - 20.0d * phoneDensity, 1);
            }
        }else if(SharedClass.isLargeScreen(activity) && !SharedClass.isLandscape(activity)) {
            adjustFont(sentences, phoneDensity, sentences.getText().toString(), word_view_size, 2, 200, single_line, width * 0.8f);
        }else{
            adjustFont(sentences, phoneDensity, sentences.getText().toString(), word_view_size, 2, 90, single_line, width * 0.8f);
        }
        ((ViewPager) collection).addView(parent, 0);

        // The view is added at index 0 and returned as its own key, which is what isViewFromObject
        // expects.
        return parent;
    }
    /**
     * Fits the text into max_w by max_h px over at most line lines, scaling linearly from a 5dp
     * measurement, and returns the last measured height. The text must be non-empty, because its
     * length is a divisor.
     */
    private double adjustFont(TextView view,float phoneDensity,String text,double max_w,double max_h,int line){

        float text_size=5.0f;

        Paint paint=view.getPaint();
        Rect bounds=new Rect();
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP,text_size);
        paint.getTextBounds(text,0,text.length(),bounds);

        int unit_width=bounds.width()/text.length();
        int unit_height=bounds.height();
        for(int i=1;i<=line;i++){
            double output_height=max_h/i;
            // This size makes one line fill 90% of its share of the height: a 10px line height at
            // 5dp with max_h 93 and i = 1 gives 0.9 × 93 / 10 × 5 ≈ 41.9dp.
            text_size=(float)(0.9*output_height/unit_height*5.0d);
            // Width-based size from the average character width, e.g. max_w 400 with 8 characters
            // of 3px and i = 1 gives 0.9 × 400 / 8 / 3 × 5 = 75dp; it is used only when the last
            // allowed line count still overflows.
            float text_size_w=(float)(0.9*i*max_w/text.length()/unit_width*5.0d);
            view.setTextSize(TypedValue.COMPLEX_UNIT_DIP,text_size);
            paint.getTextBounds(text,0,text.length(),bounds);
            // The text counts as fitting in i lines when its width is at most i × max_w, as if it
            // wrapped evenly; on the last count the smaller of the two sizes is taken.
            if(bounds.height()*i>max_h||bounds.width()>max_w*i){
                if(i==line){
                    text_size=Math.min(text_size,text_size_w);
                    view.setTextSize(TypedValue.COMPLEX_UNIT_DIP,text_size);
                    paint.getTextBounds(text,0,text.length(),bounds);
                }
            }
            SharedClass.appendLog(text+" "+text_size+" "+i+" "+bounds.height()+" "+output_height+" "+bounds.width()+" "+max_w);
            // The loop stops at the first line count that fits; if none fits, the size from the
            // last pass stays.
            if(bounds.height()*i<=max_h){
                if(bounds.width()<=max_w*i) {
                    break;
                }
            }
        }
        return bounds.height();
    }
    /**
     * Sets an sp size that makes the widest part of the text fill output_width, capped at
     * word_view_size_max; unless nextline is set, the size never goes below word_view_size.
     */
    private void adjustFont(TextView view_translate,float phoneDensity,String text,int word_view_size, int max_line, int word_view_size_max,boolean nextline,double output_width){
        Paint paint=view_translate.getPaint();
        Rect bounds=new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        //reset
        view_translate.setTextSize(TypedValue.COMPLEX_UNIT_SP,5.0f);
        String longest=text;
        // With more than two words and nextline false, the text is treated as wrapping into two
        // halves, and the half with more characters is the one measured; a tie goes to the latter
        // half.
        if(text.split(" ").length>2&&!nextline){
            // The halves split by word count: "a bb ccc dddd e" has five words, so middle is 2,
            // giving "a bb" and "ccc dddd e", and the latter is measured.
            int middle=text.split(" ").length/2;
            String former="";
            String latter="";
            for(int i=0;i<middle;i++){
                if(i==0){
                    former=former+text.split(" ")[i];
                } else {
                    former = former + " " + text.split(" ")[i];
                }
                // The latter half is built only once, on the last pass of the outer loop.
                if(i==middle-1){
                    for(int j=middle;j<text.split(" ").length;j++) {
                        if (j == middle) {
                            latter = latter + text.split(" ")[j];
                        } else {
                            latter = latter + " " + text.split(" ")[j];
                        }
                    }
                    if(former.length()>latter.length()){
                        longest=former;
                    } else {
                        longest = latter;
                    }
                    SharedClass.appendLog("longest="+longest);
                }
            }
        }
        paint.getTextBounds(longest, 0, longest.length(), bounds);
        int count_word=bounds.width();
        // The width is measured at 5sp, so the ratio times 5 fills output_width; the cast
        // truncates before the multiply, so sizes step by 5, e.g. 600 / 140 = 4.28 gives 20.
        int word_view_size_req=(int)(output_width/count_word)*5;
        // With nextline the computed size is used even when it is below the base size; otherwise
        // the larger of the two is kept.
        if(nextline) {
            word_view_size=word_view_size_req;
        }else if(word_view_size_req>word_view_size){
            word_view_size=word_view_size_req;
        }
        if(word_view_size>word_view_size_max){
            word_view_size=word_view_size_max;
        }
        view_translate.setTextSize(TypedValue.COMPLEX_UNIT_SP,word_view_size);


        SharedClass.appendLog(view_translate.getText().toString() + " " +word_view_size);
    }


    @Override
    public void destroyItem(View collection, int position, Object view) {
        // Removes the view held by the Term at this position, not the passed object, and clears
        // the Term's view references; a Term with no view is left as it is.
        Term t=terms.get(position);
        if(t.getView()!=null){
            ((ViewPager) collection).removeView(t.getView());
            t.setView(null);
            t.setFrontView(null);
            t.setBackView(null);
        }
    }
}
