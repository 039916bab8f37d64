/*
 * Runs a phone dialpad: key buttons turn into key events that are sent to a DigitsEditText, and
 * that text is what every other part of the class reads. A text watcher keeps the country picker,
 * the activity-scoped SharedDialViewModel, the "more" button and an optional DialPadListener in
 * step with each edit. The call buttons turn the text into an international number and pass it to
 * CallManager or to a SIM selection dialog. Arguments from newInstance are read in
 * onFragmentReady, and the view model and watcher are set up in onActivityCreated. A ToneGenerator
 * guarded by a lock exists only between onResume and onPause.
 */
package com.soldato.whocalled.ui.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.lifecycle.ViewModelProviders;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.OnLongClick;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.hbb20.CCPCountryGroup;
import com.hbb20.CountryCodePicker;
import com.soldato.whocalled.R;
import com.soldato.whocalled.listener.AllPurposeTouchListener;
import com.soldato.whocalled.ui.widgets.DialpadView;
import com.soldato.whocalled.ui.widgets.DigitsEditText;
import com.soldato.whocalled.util.CallManager;
import com.soldato.whocalled.util.CommonFunctions;
import com.soldato.whocalled.util.Utilities;
import com.soldato.whocalled.viewmodels.SharedDialViewModel;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class DialpadFragment extends AbsBaseFragment{

    /**
     * Argument key; when false, the call and delete buttons are hidden and a long press on key 1
     * is not consumed.
     */
    public  static final String ARG_DIALER = "dialer";
    /**
     * With ToneGenerator.startTone a negative duration means the tone plays until stopTone is
     * called.
     */
    private static final int TONE_LENGTH_INFINITE = -1;

    /** The DTMF tone volume relative to other sounds in the stream */
    private static final int TONE_RELATIVE_VOLUME = 80;

    /** Stream type used for dialtone and other TTFs. */
    private static final int DIAL_TONE_STREAM_TYPE = AudioManager.STREAM_DTMF;

    /**
     * Static, so it is shared by every instance; getVoiceMailWithSimNumber fills it keyed by each
     * account's position in the call-capable account list.
     */
    public static HashMap<Integer, String> voiceMailListWithSimNumber = new HashMap<>();

    private static final String TAG = DialpadFragment.class.getSimpleName();
    @BindView(R.id.country_code_picker)
    public CountryCodePicker codePicker;

    /**
     * Stays true until onFragmentReady reads the ARG_DIALER argument.
     */
    private boolean mIsDialer = true;

    private ToneGenerator mToneGenerator;
    /**
     * Guards mToneGenerator, which the lifecycle methods create and release while playTone and
     * stopTone use it.
     */
    private final Object mToneGeneratorLock = new Object();

    /**
     * Set of dialpad keys that are currently being pressed
     */
    private final HashSet<View> mPressedDialpadKeys = new HashSet<View>(12);
    @BindView(R.id.digits_edit_text) DigitsEditText mDigits;
    @BindView(R.id.button_call) ImageView mCallSimButton;
    @BindView(R.id.button_delete) ImageView mDelButton;
    @BindView(R.id.button_call2) ImageView button_call2;
    @BindView(R.id.dialpad) TableLayout mNumbersTable;
    @BindView(R.id.dialpad_view) DialpadView mDialpadView;
    private SharedDialViewModel mViewModel;
    private final boolean mIsSilent = true;
    private final boolean mIsNotVibrate = true;
    @BindView(R.id.button_more_option)
    ImageView btnMoreOption;

    /**
     * Gets the typed number with any country code removed, both after each text change and when
     * the user picks a country; null means nobody is told.
     */
    DialPadListener dialPadListener;

    PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

    /**
     * The text watcher detaches this listener while it sets the picker itself, so only a country
     * the user chooses re-sends the number from here.
     */
    CountryCodePicker.OnCountryChangeListener onCountryChangeListener = new CountryCodePicker.OnCountryChangeListener() {
        @Override
        public void onCountrySelected() {
            if(dialPadListener != null){
                dialPadListener.setText(getPhoneNumberWithoutCountryCode());
            }
        }
    };

    /**
     * onFragmentReady throws if arguments are missing, so the fragment must be built here;
     * "number" becomes the starting text and "showCountryCode" shows the picker.
     */
    public static DialpadFragment newInstance(boolean isDialer, String number, boolean showCountryCode) {
        Bundle args = new Bundle();
        args.putBoolean(ARG_DIALER, isDialer);
        args.putString("number", number);
        args.putBoolean("showCountryCode", showCountryCode);
        DialpadFragment fragment = new DialpadFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Rejects a bad selection range, any insertion at index 0, and a ';' next to another ';'.
     * Example with "12;3": ';' at start=end=3 fails because charAt(2) is ';', at 2 fails because
     * charAt(2) is ';', and at 4 passes because charAt(3) is '3' and nothing follows.
     */
    static boolean canAddDigit(CharSequence digits, int start, int end, char newDigit) {
        if (start == -1 || end < start || start > digits.length() || end > digits.length()) {
            return false;
        }
        // Nothing may be inserted at the very beginning
        if (start == 0) {
            return false;
        }
        if (newDigit == ';') {
            // No two wait characters next to each other
            if (digits.charAt(start - 1) == ';') {
                return false;
            }
            if (digits.length() > end && digits.charAt(end) == ';') {
                return false;
            }
        }
        return true;
    }

    /**
     * Only input in international form ("+" or "00") is reduced; otherwise, or when parsing gives
     * null, the raw text is returned. The national number is a long, so any leading zero is lost
     * in the string.
     */
    private String getPhoneNumberWithoutCountryCode(){
        String input = mDigits.getText().toString();
        if(input.startsWith("+") || input.startsWith("00")){
            Phonenumber.PhoneNumber phoneNumber = Utilities.parseContact(getActivity(), input);
            if(phoneNumber != null){
                input = phoneNumber.getNationalNumber() + "";
            }
        }
        return input;
    }

    /**
     * Example: text "#31#0612345" with picker code 31 becomes "+310612345"; if parsing succeeds it
     * is rebuilt as "+" + country code + national number, and "#31#" is put back in front.
     */
    private String getFormattedNumber(){
        String input = mDigits.getText().toString();
        // "Call anonymously" keeps its #31# in front of the formatted number.
        String prefix = input.startsWith("#31#") ? "#31#" : "";
        // The prefix is cut off first so that the "+" and "00" checks see the number itself.
        input = input.substring(prefix.length());
        // Input that is not international is treated as national for the country chosen in the
        // picker.
        if(!input.startsWith("+") && !input.startsWith("00")){
            input = "+" + codePicker.getSelectedCountryCode() +  input;
        }
        Phonenumber.PhoneNumber phoneNumber = Utilities.parseContact(getActivity(), input);
        if(phoneNumber != null){
            input = "+" +phoneNumber.getCountryCode() + phoneNumber.getNationalNumber();
        }
        return prefix + input;
    }

    /**
     * Called with the display text from getPhoneNumberWithoutCountryCode.
     */
    public interface DialPadListener{
        void setText(String text);
    }


    /**
     * CommonFunctions.countryGroups must be filled before the text watcher looks up shared country
     * codes in it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utilities.setUpLocale(getContext());
        CommonFunctions.initializeGroups();

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialpad_fragment, container, false);
        view.buildLayer();
        return view;
    }

    /**
     * Reads the arguments and sets up the views; the second call button is always hidden here.
     */
    @Override
    protected void onFragmentReady() {
        button_call2.setVisibility(View.GONE);
        // The permission request does not block; setup goes on whether or not it is granted.
        if (!Utilities.checkPermissionsGranted(getActivity(), Manifest.permission.READ_PHONE_STATE)) {
            Utilities.askForPermission(getActivity(), Manifest.permission.READ_PHONE_STATE);
            CommonFunctions.displayToastMsg(getActivity(),getString(R.string.allow_permission));
        }
        final Bundle arguments = getArguments();
        if (arguments == null) {
            throw new IllegalArgumentException(
                    "You must create this fragment with newInstance()");
        }
        mIsDialer = arguments.getBoolean(ARG_DIALER);
        // Kept in a field; onActivityCreated puts it into mDigits after the watcher is attached,
        // so the first number runs through the same watcher path.
        number = arguments.getString("number");
        boolean showCountryCode = arguments.getBoolean("showCountryCode", false);
        if (showCountryCode){
            codePicker.setVisibility(View.VISIBLE);
        }else{
            codePicker.setVisibility(View.GONE);
        }
        // Attached in both modes; the watcher below removes and re-adds it around its own picker
        // changes.
        codePicker.setOnCountryChangeListener(onCountryChangeListener);
        if (!mIsDialer){
            mCallSimButton.setVisibility(View.GONE);
            button_call2.setVisibility(View.GONE);
            mDelButton.setVisibility(View.GONE);
        }else{
            // In dialer mode a left swipe over the digits works as one backspace.
            mDigits.setOnTouchListener(new AllPurposeTouchListener(getContext()){
                @Override
                public void onSwipeLeft() {
                    delNum(mDelButton);
                }

                @Override
                public boolean onSingleTapUp(View view) {
                    return true;
                }
            });
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Scoped to the activity, so other fragments of the same activity see the same number.
        mViewModel = ViewModelProviders.of(getActivity()).get(SharedDialViewModel.class);
        mDigits.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Reads the whole text rather than the changed range, so each edit starts the
                // picker logic over.
                String input = mDigits.getText().toString();
                Phonenumber.PhoneNumber phoneNumber = Utilities.parseContact(getActivity(), input);
                // Only input in international form that parses moves the picker.
                if((input.startsWith("+") || input.startsWith("00")) && phoneNumber != null){
                    String phoneNumberRegionCodeString = phoneNumberUtil.getRegionCodeForNumber(phoneNumber);
                    if(phoneNumber != null && phoneNumber.hasCountryCode()){
                        // Detached so that the setCountryFor calls below do not run
                        // onCountryChangeListener; it is re-attached after them.
                        codePicker.setOnCountryChangeListener(null);
                        // getRegionCodeForNumber gives null when libphonenumber cannot match a
                        // region, so the picker falls back to the numeric country code.
                        if(phoneNumberRegionCodeString == null){
                            codePicker.setCountryForPhoneCode(phoneNumber.getCountryCode());
                        }else{
                            codePicker.setCountryForNameCode(phoneNumberRegionCodeString);
                        }


                        // Several countries can share one calling code; the picker first goes to
                        // the group default, then to the entry whose area code list (split on "/")
                        // starts the national number. For example, an entry "204/226" and the
                        // national number 2045551234 match on "204".
                        if (CommonFunctions.countryGroups.containsKey(phoneNumber.getCountryCode())){
                            CCPCountryGroup group = CommonFunctions.countryGroups.get(phoneNumber.getCountryCode());
                            HashMap<String, String> areaCodes = group.nameCodeToAreaCodesMap;
                            codePicker.setCountryForNameCode(group.defaultNameCode);
                            for (Map.Entry<String,String> entry: areaCodes.entrySet()){
                                String[] areaCodeList = entry.getValue().split("/");
                                String nationalCode = String.valueOf(phoneNumber.getNationalNumber());
                                for (String areaCode: areaCodeList){
                                    if(nationalCode.startsWith(areaCode)){
                                        codePicker.setCountryForNameCode(entry.getKey());
                                        // break leaves only the inner loop; if several entries
                                        // match, the last one visited in the HashMap's order sets
                                        // the country.
                                        break;
                                    }
                                }
                            }
                        }
                        codePicker.setOnCountryChangeListener(onCountryChangeListener);
                    }
                }
                // The view model gets the raw text on every change, whether or not it parsed.
                mViewModel.setNumber(input);

                // The "more" menu is offered only when there is text to act on.
                if (input.length() >0){
                    btnMoreOption.setVisibility(View.VISIBLE);
                }else{
                    btnMoreOption.setVisibility(View.GONE);
                }
                if(dialPadListener != null){
                    dialPadListener.setText(getPhoneNumberWithoutCountryCode());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Setting the text fires the watcher above, which syncs the picker and the view model.
        if (!TextUtils.isEmpty(number)){
            mDigits.setText(number);
        }
    }

    public void setDialPadListener(DialPadListener dialPadListener) {
        this.dialPadListener = dialPadListener;
    }

    /**
     * Parses using the picker's country. A parse failure returns false with no message; a number
     * that parses but is not valid shows a toast.
     */
    public boolean validateNumber(){
        boolean isValidCode = false;
        try {
            String countryCode = codePicker.getSelectedCountryNameCode();
            Phonenumber.PhoneNumber numberProto = phoneNumberUtil.parse(mDigits.getText().toString(), countryCode);
            // Clears the leading-zero flag, so the number is validated without a national leading
            // zero.
            numberProto.setItalianLeadingZero(false);
            if(numberProto != null){
                isValidCode = phoneNumberUtil.isValidNumberForRegion(numberProto, countryCode);
            }
            if(isValidCode){
                return true;
            }



        } catch (NumberParseException e) {
            return false;
        }
        CommonFunctions.displayToastMsg(getActivity(),"This format is not valid for this country");
        return false;
    }


    /**
     * Starting number from the arguments, applied in onActivityCreated.
     */
    private String number;
    /**
     * Creates the tone generator lazily; if creation throws, it stays null and playTone and
     * stopTone then only log.
     */
    @Override
    public void onResume() {
        super.onResume();
        synchronized (mToneGeneratorLock) {
            if (mToneGenerator == null) {
                try {
                    mToneGenerator = new ToneGenerator(DIAL_TONE_STREAM_TYPE,
                            TONE_RELATIVE_VOLUME);
                } catch (RuntimeException e) {
                    Timber.tag(TAG).w(e, "Exception caught while creating local tone generator");
                    mToneGenerator = null;
                }
            }
        }
        // Resets the pressed-key set; only onResume and onPause clear it.
        mPressedDialpadKeys.clear();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Make sure we don't leave this activity with a tone still playing.
        stopTone();
        mPressedDialpadKeys.clear();
        // Release the tone generator.
        synchronized (mToneGeneratorLock) {
            if (mToneGenerator != null) {
                mToneGenerator.release();
                mToneGenerator = null;
            }
        }
    }

    /**
     * Maps each key view to its KeyEvent code and sends it through keyPressed; '#' is the key_hex
     * view.
     */
    @OnClick({R.id.key_0, R.id.key_1, R.id.key_2, R.id.key_3, R.id.key_4, R.id.key_5, R.id.key_6,
            R.id.key_7, R.id.key_8, R.id.key_9, R.id.key_star, R.id.key_hex})
    public void addChar(View view) {
        switch (view.getId()) {
            case R.id.key_0: {
                keyPressed(KeyEvent.KEYCODE_0);
                break;
            }
            case R.id.key_1: {
                keyPressed(KeyEvent.KEYCODE_1);
                break;
            }
            case R.id.key_2: {
                keyPressed(KeyEvent.KEYCODE_2);
                break;
            }
            case R.id.key_3: {
                keyPressed(KeyEvent.KEYCODE_3);
                break;
            }
            case R.id.key_4: {
                keyPressed(KeyEvent.KEYCODE_4);
                break;
            }
            case R.id.key_5: {
                keyPressed(KeyEvent.KEYCODE_5);
                break;
            }
            case R.id.key_6: {
                keyPressed(KeyEvent.KEYCODE_6);
                break;
            }
            case R.id.key_7: {
                keyPressed(KeyEvent.KEYCODE_7);
                break;
            }
            case R.id.key_8: {
                keyPressed(KeyEvent.KEYCODE_8);
                break;
            }
            case R.id.key_9: {
                keyPressed(KeyEvent.KEYCODE_9);
                break;
            }
            case R.id.key_star: {
                keyPressed(KeyEvent.KEYCODE_STAR);
                break;
            }
            case R.id.key_hex: {
                keyPressed(KeyEvent.KEYCODE_POUND);
                break;
            }
        }

        // The view is recorded even when keyPressed ignored the press.
        mPressedDialpadKeys.add(view);
    }

    /**
     * Sends a DEL key event to mDigits, so deletion follows the edit text's own cursor handling.
     */
    @OnClick(R.id.button_delete)
    public void delNum(View view) {
        keyPressed(KeyEvent.KEYCODE_DEL);
    }

    @OnClick(R.id.button_more_option)
    public void onMoreOption(View view ){openMoreOption(view);}

    /**
     * Builds the overflow menu of SMS, pause comma and anonymous call for the current text.
     */
    private void openMoreOption(View view ){
        PopupMenu moreOptionPopup = new PopupMenu(getActivity(),view);
        try
        {
            // These lines are for making Popup Menu show Icons
            for (Field field : moreOptionPopup.getClass().getDeclaredFields()) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(moreOptionPopup);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                    classPopupHelper.getMethod("setForceShowIcon", boolean.class).invoke(menuPopupHelper, true);
                    break;
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        MenuInflater menuInflater = getActivity().getMenuInflater();
        // The three known items are handled and consumed; any other id returns false.
        moreOptionPopup.setOnMenuItemClickListener( item -> {
            switch (item.getItemId()){
                case  R.id.sendMessage: sendMessage();
                    return true;
                case R.id.addComma: addComma();
                    return true;
                case R.id.callAnnonymously: callAnonymously();
                    return true;

            }
            return false;
        });
        menuInflater.inflate(R.menu.more_option_dialpad,moreOptionPopup.getMenu());
        moreOptionPopup.show();
    }

    /**
     * Always appends at the end, whatever the cursor position; setText moves the cursor, so it is
     * put back at the end.
     */
    private void addComma(){
        String temp = mDigits.getText().toString() + ",";
        mDigits.setText(temp);
        moveCursorToLast();

    }

    private void moveCursorToLast(){
        mDigits.setSelection(mDigits.getText().length());
    }

    /**
     * Puts "#31#" in front and clicks the first call button, so the call goes through call(), and
     * getFormattedNumber keeps that prefix.
     */
    private void callAnonymously(){
        String temp = "#31#" + mDigits.getText().toString();
        mDigits.setText(temp);
        mCallSimButton.performClick();
    }

    /**
     * Passes the raw text, including any symbols, as the "sms" URI's recipient.
     */
    private void sendMessage() {
        String number = mDigits.getText().toString();
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", number, null)));

    }

    /**
     * The permission request does not block. The call is refused when the text is empty or has no
     * digits; otherwise it opens SIM selection when dual SIM is ready, or else calls with SIM
     * index 0.
     */
    @OnClick(R.id.button_call)
    public void call(View view) {
        if (!Utilities.checkPermissionsGranted(getActivity(), Manifest.permission.CALL_PHONE)) {
            Utilities.askForPermission(getActivity(), Manifest.permission.CALL_PHONE);
        }
        String digits = Utilities.getOnlyNumbers(mDigits.getText().toString());
        if (digits.equals("") || mDigits.getText().toString().isEmpty()) {
            Toast.makeText(getContext(), getString(R.string.please_enter_a_number), Toast.LENGTH_SHORT).show();
        } else {
            if (Utilities.isDualSimReady()) {
                CommonFunctions.openSimSelectionDialog(getActivity(), getFormattedNumber(), getActivity().getSupportFragmentManager(), null);
            } else {
                CallManager.call(getActivity(), getFormattedNumber(), 0, null);
            }
        }
    }

    /**
     * Same checks as call, but always uses SIM index 1; this button is hidden in onFragmentReady.
     */
    @OnClick(R.id.button_call2)
    public void call2(View view) {
        if (!Utilities.checkPermissionsGranted(getActivity(), Manifest.permission.CALL_PHONE)) {
            Utilities.askForPermission(getActivity(), Manifest.permission.CALL_PHONE);
        }
        String digits = Utilities.getOnlyNumbers(mDigits.getText().toString());
        if (digits.equals("") || mDigits.getText().toString().isEmpty()) {
            Toast.makeText(getContext(), getString(R.string.please_enter_a_number), Toast.LENGTH_SHORT).show();
        } else {
            CallManager.call(getActivity(), getFormattedNumber(), 1, null);
        }
    }

    /**
     * Each tap on the digits turns the cursor on or off.
     */
    @OnClick(R.id.digits_edit_text)
    public void onDigitsClick(View view){
        mDigits.setCursorVisible(!mDigits.isCursorVisible());
    }

    /**
     * Clears through setNumber; returning true consumes the long press, so no click follows.
     */
    @OnLongClick(R.id.button_delete)
    public boolean delAllNum(View view) {
        setNumber("");
        return true;
    }

    /**
     * Returns at once without READ_PHONE_STATE; stored values are whatever TelecomManager returns
     * for each account, null included.
     */
    private void getVoiceMailWithSimNumber(){
        if (ActivityCompat.checkSelfPermission(requireActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        TelecomManager telecomManager = (TelecomManager) getActivity().getSystemService(Context.TELECOM_SERVICE);
        List<PhoneAccountHandle> phoneAccountHandleList = telecomManager.getCallCapablePhoneAccounts();
        for (int i =0;i<phoneAccountHandleList.size();i++){
            PhoneAccountHandle phoneAccountHandle = phoneAccountHandleList.get(i);
            String voiceMailNumber = telecomManager.getVoiceMailNumber(phoneAccountHandle);
            voiceMailListWithSimNumber.put(i,voiceMailNumber);
        }
    }

    /**
     * In non-dialer mode false is returned, the long press is not consumed, and on release key_1
     * also adds "1".
     */
    @OnLongClick(R.id.key_1)
    public boolean startVoiceMail(View view) {
        if(!mIsDialer){
            return false;
        }
        // Opens SIM selection with a "voicemail:1" URI instead of dialing a typed number.
        CommonFunctions.openSimSelectionDialog(getContext(),"voicemail:1",getActivity().getSupportFragmentManager(),Uri.parse("voicemail:1"));
        return true;

    }

    /**
     * Always inserts '+'; outside dialer mode false is returned, so the press also counts as a
     * click and key_0 adds "0" after it.
     */
    @OnLongClick(R.id.key_0)
    public boolean addPlus(View view) {
        int c = KeyEvent.KEYCODE_PLUS;
        keyPressed(c);
        return mIsDialer;
    }

    /**
     * Every key from the buttons, delete and the '+' long press goes through here.
     */
    private void keyPressed(int keyCode) {
        updatePreferences();

        // While the fragment's view is moved vertically, any key press is dropped, deletes
        // included.
        if (getView().getTranslationY() != 0){
            return;
        }

        vibrate();
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        // Only ACTION_DOWN is sent; mDigits handles insertion or deletion at its cursor.
        mDigits.onKeyDown(keyCode, event);

        // The outside listener sees each key after mDigits has handled it.
        if (mOnKeyDownListener != null) {
            mOnKeyDownListener.onKeyPressed(keyCode, event);
        }
    }

    /**
     * The watcher also pushes the text to the view model, so it is set twice; mViewModel is only
     * set from onActivityCreated on.
     */
    public void setNumber(String number) {
        mDigits.setText(number);
        mViewModel.setNumber(number);
    }

    /**
     * Plays nothing when the ringer is silent or on vibrate, or when the generator failed to be
     * created.
     */
    private void playTone(int tone, int durationMs) {
        //To avoid playing tone when silent mode
        AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audioManager.getRingerMode();

        if (ringerMode == AudioManager.RINGER_MODE_SILENT || ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
            return ;
        }

        synchronized (mToneGeneratorLock) {
            if (mToneGenerator == null) {
                Timber.tag(TAG).w("playTone: mToneGenerator == null, tone: " + tone);
                return;
            }

            mToneGenerator.startTone(tone, durationMs);
        }
    }

    /**
     * Uses the 150 ms default length.
     */
    private void playTone(int tone) {
        playTone(tone, TONE_LENGTH_MS);
    }

    /**
     * Stop the tone if it is played.
     */
    private void stopTone() {
        // Called from onPause before the generator is released.
        synchronized (mToneGeneratorLock) {
            if (mToneGenerator == null) {
                Timber.tag(TAG).w("stopTone: mToneGenerator == null");
                return;
            }

            mToneGenerator.stopTone();
        }
    }

    private void vibrate() {
        updatePreferences();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden){
            mDigits.requestFocus();
        }
    }

    private void updatePreferences() {
        PreferenceManager.getDefaultSharedPreferences(getContext());
    }


    /**
     * Applied 2000 ms later through a Handler on the calling thread's looper; each call posts its
     * own delayed change.
     */
    public void setDigitsCanBeEdited(final  boolean canBeEdited){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mDialpadView.setDigitsCanBeEdited(canBeEdited);
            }
        },2000);
    }


    /**
     * Same 2000 ms delay as setDigitsCanBeEdited.
     */
    public void setShowVoicemailButton(final  boolean show){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mDialpadView.setShowVoicemailButton(show);
            }
        },2000);
    }


    /**
     * Null means key presses are not passed on.
     */
    private OnKeyDownListener mOnKeyDownListener = null;
    private static final int TONE_LENGTH_MS = 150;

    /**
     * Receives the same key code and ACTION_DOWN event that were given to mDigits.
     */
    public interface OnKeyDownListener {
        void onKeyPressed(int keyCode, KeyEvent event);
    }


    public void setOnKeyDownListener(OnKeyDownListener listener) {
        mOnKeyDownListener = listener;
    }
}
