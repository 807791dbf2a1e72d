/*
 * Builds lists of Effect objects for three separate scripts (theme, slogan and boundary) and
 * answers theme metadata such as id, localized name, frame and music. Each script is a list of
 * SparseArray records keyed by small integers. getScript reads key 0 of each record to pick an
 * EffectLib factory, and the typed helpers unpack the other keys into that factory's arguments.
 * Subtitle, sticker, border and slogan records take their objects from parallel lists, in record
 * order. The Initial* methods first copy the stored resource lists through each element's clone(),
 * so each call hands the built effects new lists rather than the stored ones.
 */
package com.teltario.microfilm.script.Theme;

import android.util.SparseArray;

import com.teltario.microfilm.script.BasicScript;
import com.teltario.microfilm.script.Border;
import com.teltario.microfilm.script.Slogan;
import com.teltario.microfilm.script.Sticker;
import com.teltario.microfilm.script.SubTitle;
import com.teltario.microfilm.script.WordCard;
import com.teltario.microfilm.script.effects.Effect;
import com.teltario.microfilm.script.effects.EffectLib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class Theme extends BasicScript{

	private long                              mThemeId;
	private String                            mThemeName;
	/**
	 * Localized names keyed by locale strings such as "en", "en_US" or "zh_CN"; may be null, in
	 * which case getThemeName falls back to mThemeName.
	 */
	private HashMap<String, String>           mMulti;
	private int                               mThemeFrame;
	private int                               mMusicID;
    private String                            mMusicPath;

	/**
	 * Theme-level script records; each value stored in a record must have the type that the Effect
	 * helpers below cast it to.
	 */
	private ArrayList<SparseArray<Object>> mThemeScript;
	private ArrayList<WordCard> mThemeWordCard;
	private ArrayList<SubTitle> mThemeSubTitle;
	private ArrayList<Sticker>  mThemeSticker;
	private ArrayList<Border>   mThemeBorder;

	/**
	 * Slogan-level records and resources; this set is the only one combined with mSloganInfo.
	 */
	private ArrayList<SparseArray<Object>> mSloganScript;
	private ArrayList<WordCard> mSloganWordCard;
	private ArrayList<SubTitle> mSloganSubTitle;
	private ArrayList<Sticker>  mSloganSticker;
	private ArrayList<Border>   mSloganBorder;

	private ArrayList<SparseArray<Object>> mBoundaryScript;
	private ArrayList<WordCard> mBoundaryWordCard;
	private ArrayList<SubTitle> mBoundarySubTitle;
	private ArrayList<Sticker>  mBoundarySticker;
	private ArrayList<Border>   mBoundaryBorder;

	private ArrayList<Slogan>  mSloganInfo;

	/**
	 * Unpacks a kind-0 record into EffectLib.String together with the whole word-card list. A
	 * missing key returns null, which passes through an array cast but throws NullPointerException
	 * when unboxed to a primitive, such as key 2 as int. A value of the wrong type throws
	 * ClassCastException.
	 */
	private Effect StringEffect(SparseArray<Object> tmp, ArrayList<WordCard> WordCard){
		return EffectLib.String(
				(int[])  tmp.get(1),  (int)   tmp.get(2), (int[])  tmp.get(4),  (int)   tmp.get(5),
				WordCard, (boolean[])tmp.get(6), (int[])  tmp.get(8),  (int)   tmp.get(9),
				(int)    tmp.get(10), (float[])tmp.get(12), (float[])tmp.get(13), (float[])tmp.get(14),
				(float[])tmp.get(15), (float[])tmp.get(22), (float[])tmp.get(23), (float[])tmp.get(18),
				(float[])tmp.get(19), (float[])tmp.get(20), (float[])tmp.get(21), (float) tmp.get(24),
				(float) tmp.get(25), (int[])  tmp.get(26), (boolean)tmp.get(30), (boolean)tmp.get(34),
				(int[])  tmp.get(27), (float[][])tmp.get(35), (float[][])tmp.get(36), (boolean[]) tmp.get(7),
				(float[][])tmp.get(32)
				);
	}

	/**
	 * Unpacks a kind-1 record; unlike the String and Filter helpers it also reads key 11 as
	 * boolean and keys 16 and 29.
	 */
	private Effect BasicEffect(SparseArray<Object> tmp){
		return  EffectLib.Basic(
				(int[])  tmp.get(1),  (int)   tmp.get(2), (int[])  tmp.get(4), 
				(boolean[])tmp.get(6), (int[])  tmp.get(8),  (int)   tmp.get(9),
				(int)    tmp.get(10), (boolean)tmp.get(11), (float[])tmp.get(12), (float[])tmp.get(13), (float[])tmp.get(14),
				(float[])tmp.get(15), (float[])tmp.get(22), (float[])tmp.get(23), (float[])tmp.get(18),
				(float[])tmp.get(19), (float[])tmp.get(20), (float[])tmp.get(21), (float) tmp.get(24),
				(float) tmp.get(25),                        (float[][])tmp.get(16), (int[])  tmp.get(26),
				(int[])  tmp.get(29), (int[])  tmp.get(27), (float[][])tmp.get(35), (float[][])tmp.get(36),
				(boolean[]) tmp.get(7), (float[][])tmp.get(32)
			    );

	}

	/**
	 * Unpacks a kind-2 record, reading key 31 as a float matrix and key 34 as boolean.
	 */
	private Effect FilterEffect(SparseArray<Object> tmp){
		return EffectLib.Filter(
				(int[])  tmp.get(1),  (int)   tmp.get(2), (int[])  tmp.get(4),  
				(int[])  tmp.get(8), (float[])tmp.get(12), (float[])tmp.get(13),
				(float[])tmp.get(14), (float[])tmp.get(15), (float[])tmp.get(22), (float[])tmp.get(23),
				(float[])tmp.get(18), (float[])tmp.get(19), (float[])tmp.get(20), (float[])tmp.get(21),
				(int[])tmp.get(26), (int[])tmp.get(27), (float[][])tmp.get(35), (float[][])tmp.get(36),                        
				(float[][])tmp.get(31), (boolean)tmp.get(34)
			    );
	}

	/**
	 * Unpacks a kind-4 record; it is the only helper that reads key 37.
	 */
	private Effect GroundingEffect(SparseArray<Object> tmp){
		return EffectLib.Grounding(
				(int[])  tmp.get(1),  (int)   tmp.get(2), (boolean) tmp.get(37), (int[])  tmp.get(8),
				
				(float[])tmp.get(12), (float[])tmp.get(13), (float[])  tmp.get(14),  (float[])   tmp.get(15),
				
				(float[])tmp.get(18), (float[])tmp.get(19), (float[])tmp.get(20),
				
				(float[])tmp.get(21), (float[])tmp.get(22), (float[])  tmp.get(23),
				(float)   tmp.get(24),  (float)   tmp.get(25), (int[])tmp.get(27),
				
				(float[][])tmp.get(35), (float[][])tmp.get(36), (float[][])tmp.get(32)
			    );
	}

	/**
	 * The four single-object helpers read only key 2 of the record; the rest of the effect's data
	 * comes from the passed object.
	 */
	private Effect SubTitleEffect(SparseArray<Object> tmp, SubTitle subTitle){
		return EffectLib.SubTitle((int) tmp.get(2), subTitle);
	}

	private Effect StickerEffect(SparseArray<Object> tmp, Sticker sticker){
		return EffectLib.Sticker((int) tmp.get(2), sticker);
	}

	private Effect BorderEffect(SparseArray<Object> tmp, Border border){
		return EffectLib.Border((int) tmp.get(2), border);
	}

	private Effect SloganEffect(SparseArray<Object> tmp, Slogan slogan){
		return EffectLib.Slogan((int) tmp.get(2), slogan);
	}




	/**
	 * Converts records to effects in order. Kinds 5, 6, 7 and 3 each keep their own cursor into
	 * their list, so the n-th subtitle record takes the n-th SubTitle whatever kinds lie between.
	 * A list shorter than its records throws IndexOutOfBoundsException, and a null list throws on
	 * the first record of that kind. Records with a kind outside 0 to 7 add nothing, so the result
	 * can be shorter than the input. Example: kinds [5, 1, 5, 6] use SubTitle 0, then SubTitle 1,
	 * then Sticker 0.
	 */
	private ArrayList<Effect> getScript(ArrayList<SparseArray<Object>> theme_script,
			ArrayList<WordCard> WordCard, ArrayList<SubTitle> SubTitle,
			ArrayList<Sticker> Sticker, ArrayList<Border> Border, ArrayList<Slogan> Slogan){
		ArrayList<Effect> ret = new ArrayList<Effect>();
		int subTitle_index = 0; 
		int slogan_index = 0;
		int sticker_index = 0;
		int border_index = 0;
		for(int i = 0; i < theme_script.size(); i++){
			// entry 0 holds the effect kind
			switch((int) theme_script.get(i).get(0)){
			case 1:
			    ret.add(BasicEffect(theme_script.get(i))); break;
			case 2:
		        ret.add(FilterEffect(theme_script.get(i))); break;
			case 0:
				ret.add(StringEffect(theme_script.get(i), WordCard)); break;
			case 4:
			    ret.add(GroundingEffect(theme_script.get(i))); break;
			case 5:
				ret.add(SubTitleEffect(theme_script.get(i), SubTitle.get(subTitle_index))); subTitle_index++;break;
			case 6:
				ret.add(StickerEffect(theme_script.get(i), Sticker.get(sticker_index))); sticker_index++;break;
			case 7:
				ret.add(BorderEffect(theme_script.get(i), Border.get(border_index))); border_index++;break;
			case 3:
				ret.add(SloganEffect(theme_script.get(i), Slogan.get(slogan_index))); slogan_index++;break;
			}
		}
		return ret;
	}
	/**
	 * Copies each element through its clone(); a null list throws NullPointerException. The three
	 * helpers below work the same way.
	 */
	private ArrayList<Border> BorderClone(ArrayList<Border> border_list){
		ArrayList<Border> ret = new ArrayList<Border>();
		for(int i = 0; i < border_list.size(); i++){
			ret.add(border_list.get(i).clone());
		}
		return ret;
	}
	private ArrayList<Sticker> StickerClone(ArrayList<Sticker> sticker_list){
		ArrayList<Sticker> ret = new ArrayList<Sticker>();
		for(int i = 0; i < sticker_list.size(); i++){
			ret.add(sticker_list.get(i).clone());
		}
		return ret;
	}
	private ArrayList<SubTitle> SubTitleClone(ArrayList<SubTitle> subTitle_list){
		ArrayList<SubTitle> ret = new ArrayList<SubTitle>();
		for(int i = 0; i < subTitle_list.size(); i++){
			ret.add(subTitle_list.get(i).clone());
		}
		return ret;
	}
	private ArrayList<WordCard> WordCardClone(ArrayList<WordCard> wordCard_list){
		ArrayList<WordCard> ret = new ArrayList<WordCard>();
		for(int i = 0; i < wordCard_list.size(); i++){
			ret.add(wordCard_list.get(i).clone());
		}
		return ret;
	}


	@Override
	public ArrayList<Border> InitialBorder() {
		return BorderClone(mThemeBorder);
	}
	@Override
	public ArrayList<Sticker> InitialSticker() {
		return StickerClone(mThemeSticker);
	}
	@Override
	public ArrayList<SubTitle> InitialSubTitle() {
		return SubTitleClone(mThemeSubTitle);
	}
	@Override
	public ArrayList<WordCard> InitialWordCard() {
		return WordCardClone(mThemeWordCard);
	}
	@Override
	public ArrayList<Effect> InitialScript() {
		// The theme script gets no subtitle, sticker, border or slogan lists, so only records of
		// kinds 0, 1, 2 and 4 can be resolved from it.
		return getScript(mThemeScript, InitialWordCard(), null, null, null, null);
	}
	@Override
	public ArrayList<Effect> InitialSlogan() {
		// mSloganInfo is passed as stored, not cloned, so kind-3 records are built from the same
		// Slogan objects on every call.
		return getScript(mSloganScript, WordCardClone(mSloganWordCard), SubTitleClone(mSloganSubTitle),StickerClone(mSloganSticker),BorderClone(mSloganBorder),mSloganInfo);
	}
	@Override
	public ArrayList<Effect> InitialBoundary() {
		// No slogan list is passed, so this script cannot resolve kind-3 records.
		return getScript(mBoundaryScript, WordCardClone(mBoundaryWordCard), SubTitleClone(mBoundarySubTitle), StickerClone(mBoundarySticker), BorderClone(mBoundaryBorder), null);
	}

	@Override
	public long getThemeId() {
		return mThemeId;
	}

	@Override
	public String getThemeName(boolean getEn) {

		// cur_local drives the first two lookups and the fa_IR check; the third lookup uses the
		// device locale even when getEn is set.
		Locale cur_local = Locale.getDefault();
		if(getEn)
		   cur_local = Locale.ENGLISH;//getEn switch to English

		String localename = Locale.getDefault().getLanguage() +"_"
			        + Locale.getDefault().getCountry() ;

		// Lookup order: the exact cur_local string (Locale.ENGLISH gives "en"), then its language
		// alone, then the device language_country, then the fa_IR case, then mThemeName. A null
		// mMulti skips straight to the last two.
		if(mMulti!= null && mMulti.containsKey(cur_local.toString())){
			return mMulti.get(cur_local.toString());
		}else if(mMulti!= null && mMulti.containsKey(cur_local.getLanguage().toString())){
			return mMulti.get(cur_local.getLanguage().toString());
		}else if(mMulti!= null && mMulti.containsKey(localename)){
		    // Splitting the device Locale string on "_" or "-" exposes its script part. A part
		    // such as "#Hans" becomes "s" once "#Han" is removed, and that switches the key to
		    // zh_CN when that key exists. Example: device zh_SG_#Hans, with keys "zh_SG" and
		    // "zh_CN" but no "zh", returns the zh_CN name; zh_TW_#Hant leaves "t" and keeps zh_TW.
		    String[] words = null;
		    String localeString = Locale.getDefault().toString();
		    words = localeString.split("_|-");
            for(String w:words){
            	if(w.contains("#Han")){
            		w = w.replace("#Han", "");
            		if(w.equalsIgnoreCase("s") && mMulti.containsKey("zh_CN")) // simplified Han script uses the zh_CN name
            			localename="zh_CN";
            	}
            }
			return mMulti.get(localename);
		}else if(cur_local.toString().equals("fa_IR")){
			return getFA_IRString(mThemeName);
		}else{
			return mThemeName;
		}
	}

	/**
	 * Returns the stored mThemeName, not the argument; the argument is only dereferenced.
	 */
	protected String getFA_IRString(String themeName){
		String fa_IR = mThemeName;
		// no Persian names are defined; a null name still throws
		themeName.hashCode();
		return fa_IR;
	}

	@Override
	public int getThemeFrame() {
		return mThemeFrame;
	}

	public String getMusicPath(){
		return mMusicPath
;	}
	
	@Override
	public int getMusicId() {
		return mMusicID;
	}

	/**
	 * Passes null to BasicScript's constructor; being protected, it can only be called from
	 * subclasses or from this package.
	 */
	protected Theme(){
		super(null);
	}
}
