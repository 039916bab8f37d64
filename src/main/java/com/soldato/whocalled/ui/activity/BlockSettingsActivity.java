/*
 * Builds the block-settings screen, where each stored preference is loaded into its checkbox, seek
 * bar or radio group and a listener then writes every change straight back through the app's
 * preference settings. The screen also shows blocked single numbers and blocked contact groups as
 * removable tags in two flow layouts, loaded from DatabaseHandler when the activity is created. A
 * number is added through the system phone picker, whose result reaches addContactTag by way of
 * onActivityResult. A group is added through a dialog of the device's groups, whose choice reaches
 * addContactGroupTag, which stores the group and one Block row for each member. Removing a tag
 * deletes its database record and its view.
 */
package com.soldato.whocalled.ui.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.ButterKnife;

import com.google.i18n.phonenumbers.Phonenumber;
import com.soldato.whocalled.App;
import com.soldato.whocalled.R;
import com.soldato.whocalled.database.DatabaseHandler;
import com.soldato.whocalled.dialog.InfoDialogFragment;
import com.soldato.whocalled.entity.Block;
import com.soldato.whocalled.entity.Contact;
import com.soldato.whocalled.entity.Group;
import com.soldato.whocalled.util.ContactUtils;
import com.soldato.whocalled.util.Utilities;

import java.util.ArrayList;

import org.apmem.tools.layouts.FlowLayout;

import timber.log.Timber;

public class BlockSettingsActivity extends AppCompatActivity {

  private String selectedProtection = null;

  Toolbar toolbar;

  private FlowLayout mFlowLayout;
  private FlowLayout mGroupFlowLayout;
  private DatabaseHandler databaseHandler;
  /**
   * Request code for the phone picker; onActivityResult only handles a result that carries this
   * same value.
   */
  private final int RESULT_PICK_CONTACT =999;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_block_settings);

    // The toolbar and all preference widgets are set up right after setContentView, because every
    // one of them is found by id in that inflated layout.
    setToolBar();
    setView();
    ButterKnife.bind(this);
    mFlowLayout = findViewById(R.id.llContacts);
    mGroupFlowLayout = findViewById(R.id.llContactsGroup);
    // The handler must exist before the two tag-loading calls below, and before any add or remove
    // listener runs, since all of them read or write through it.
    databaseHandler = new DatabaseHandler(this);


    findViewById(R.id.ivAddContact).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Without READ_CONTACTS this click only asks for the permission and does not open the
        // picker, so the user has to tap again once it is granted.
        if (Utilities.checkPermissionsGranted(BlockSettingsActivity.this, Manifest.permission.READ_CONTACTS)) {
          openContactIntent();
        } else {
          Utilities.askForPermission(BlockSettingsActivity.this, Manifest.permission.READ_CONTACTS);
        }
      }
    });
    // Same permission gate as the single-contact button, but it leads to the group chooser instead
    // of the system picker.
    findViewById(R.id.ivAddContactGroup).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        if (Utilities.checkPermissionsGranted(BlockSettingsActivity.this, Manifest.permission.READ_CONTACTS)) {
          openContactGroup();
        } else {
          Utilities.askForPermission(BlockSettingsActivity.this, Manifest.permission.READ_CONTACTS);
        }
      }
    });
    // Tags are rebuilt from the database each time the activity is created, so they reflect what
    // earlier visits stored.
    addAllBlockNumbers();
    addAllGroupBlockNumbers();

  }

  private void setView() {
    setBlockSpamCommunityView();
    setCommunityDbSensitivityView();
    setBlockIncomingRulesView();
    setBlockOutgoingRulesView();
    setBlockWayView();
    setInfoClick();
  }

  /**
   * Each hint label opens the same info dialog, and the string passed in is both the dialog's
   * content key and its fragment-manager tag.
   */
  private void setInfoClick() {
    findViewById(R.id.tv_block_contact_group_hint).setOnClickListener(
        view -> showInfoDialog("INFO_BLOCK_CONTACT_GROUP"));
    findViewById(R.id.tv_block_contact_hint).setOnClickListener(
        view -> showInfoDialog("INFO_BLOCK_CONTACT"));
    findViewById(R.id.tv_block_spam_community_hint).setOnClickListener(
        view -> showInfoDialog("INFO_BLOCK_SPAM_COMMUNITY"));
    findViewById(R.id.tv_block_way_hint).setOnClickListener(
        view -> showInfoDialog("INFO_BLOCK_WAY"));
  }

  void showInfoDialog(String tag) {
    InfoDialogFragment dialogFragment = new InfoDialogFragment(tag);
    dialogFragment.show(getSupportFragmentManager(), tag);
  }

  private void setBlockSpamCommunityView() {
    CheckBox cbIncoming = findViewById(R.id.cb_block_spam_community_incoming);
    // The stored value is applied before the listener is attached, so this first setChecked does
    // not trigger a write back to preferences.
    cbIncoming.setChecked(
        App.getInstance().getPreferenceSettings().isBlockSpamCommunityIncoming());
    cbIncoming.setOnCheckedChangeListener(
        (buttonView, isChecked) -> App.getInstance().getPreferenceSettings()
            .setBlockSpamCommunityIncoming(isChecked));

    CheckBox cbOutgoing = findViewById(R.id.cb_block_spam_community_outgoing);
    cbOutgoing.setChecked(
        App.getInstance().getPreferenceSettings().isBlockSpamCommunityOutgoing());
    cbOutgoing.setOnCheckedChangeListener(
        (buttonView, isChecked) -> App.getInstance().getPreferenceSettings()
            .setBlockSpamCommunityOutgoing(isChecked));

  }

  private void setCommunityDbSensitivityView() {
    SeekBar sbCommunityDbSensitivity = findViewById(R.id.seek_db_sensitivity);
    // Progress is restored before the listener exists, and afterwards every change, whether from a
    // drag or from code, is saved because fromUser is not checked.
    sbCommunityDbSensitivity.setProgress(App.getInstance().getPreferenceSettings().getCommunityDbSensitivity());
    sbCommunityDbSensitivity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        App.getInstance().getPreferenceSettings().setCommunityDbSensitivity(progress);
      }
      @Override public void onStartTrackingTouch(SeekBar seekBar) {

      }

      @Override public void onStopTrackingTouch(SeekBar seekBar) {

      }
    });
  }

  private void setBlockIncomingRulesView() {
    CheckBox cbSpam = findViewById(R.id.cb_block_spam_incoming);
    cbSpam.setChecked(App.getInstance().getPreferenceSettings().isBlockSpamIncoming());
    cbSpam.setOnCheckedChangeListener(
        (buttonView, isChecked) -> App.getInstance().getPreferenceSettings()
            .setBlockSpamIncoming(isChecked));

    CheckBox cbIsUnknown = findViewById(R.id.cb_block_unknown_incoming);
    cbIsUnknown.setChecked(App.getInstance().getPreferenceSettings().isBlockUnknownIncoming());
    cbIsUnknown.setOnCheckedChangeListener(
        (buttonView, isChecked) -> App.getInstance().getPreferenceSettings()
            .setBlockUnknownIncoming(isChecked));

    CheckBox cbIsHidden = findViewById(R.id.cb_block_hidden_incoming);
    cbIsHidden.setChecked(App.getInstance().getPreferenceSettings().isBlockHiddenIncoming());
    cbIsHidden.setOnCheckedChangeListener(
        (buttonView, isChecked) -> App.getInstance().getPreferenceSettings()
            .setBlockHiddenIncoming(isChecked));

    CheckBox cbIsForeign = findViewById(R.id.cb_block_foreign_incoming);
    cbIsForeign.setChecked(App.getInstance().getPreferenceSettings().isBlockForeignIncoming());
    cbIsForeign.setOnCheckedChangeListener(
        (buttonView, isChecked) -> App.getInstance().getPreferenceSettings()
            .setBlockForeignIncoming(isChecked));

  }

  private void setBlockOutgoingRulesView() {
    CheckBox cbSpam = findViewById(R.id.cb_block_spam_outgoing);
    cbSpam.setChecked(App.getInstance().getPreferenceSettings().isBlockSpamOutgoing());
    cbSpam.setOnCheckedChangeListener(
        (buttonView, isChecked) -> App.getInstance().getPreferenceSettings()
            .setBlockSpamOutgoing(isChecked));

    CheckBox cbIsUnknown = findViewById(R.id.cb_block_unknown_outgoing);
    cbIsUnknown.setChecked(App.getInstance().getPreferenceSettings().isBlockUnknownOutgoing());
    cbIsUnknown.setOnCheckedChangeListener(
        (buttonView, isChecked) -> App.getInstance().getPreferenceSettings()
            .setBlockUnknownOutgoing(isChecked));

    CheckBox cbIsHidden = findViewById(R.id.cb_block_hidden_outgoing);
    cbIsHidden.setChecked(App.getInstance().getPreferenceSettings().isBlockHiddenOutgoing());
    cbIsHidden.setOnCheckedChangeListener(
        (buttonView, isChecked) -> App.getInstance().getPreferenceSettings()
            .setBlockHiddenOutgoing(isChecked));

    CheckBox cbIsForeign = findViewById(R.id.cb_block_foreign_outgoing);
    cbIsForeign.setChecked(App.getInstance().getPreferenceSettings().isBlockForeignOutgoing());
    cbIsForeign.setOnCheckedChangeListener(
        (buttonView, isChecked) -> App.getInstance().getPreferenceSettings()
            .setBlockForeignOutgoing(isChecked));

  }

  private void setBlockWayView() {
    RadioGroup rgBlockWay = findViewById(R.id.rg_block_way);
    // Zero stands for "no match", which is valid here because generated resource ids are positive.
    int defaultRBId = 0;
    String blockWay = App.getInstance().getPreferenceSettings().getBlockWay();
    // The stored strings map to radio buttons, so "block_reject" checks rb_block_reject. An
    // unrecognised value leaves no button checked and writes nothing.
    if (blockWay.equals("block_disallow")) {
      defaultRBId = R.id.rb_block_disallow;
    } else if (blockWay.equals("block_reject")) {
      defaultRBId = R.id.rb_block_reject;
    } else if (blockWay.equals("block_pick_hang")) {
      defaultRBId = R.id.rb_block_pick_hang;
    }
    if (defaultRBId > 0) {
      // The saved choice is checked before the listener below is attached, so restoring it does
      // not save it again.
      rgBlockWay.check(defaultRBId);
    }
    rgBlockWay.setOnCheckedChangeListener((group, checkedId) -> {
      // Only the three known button ids are saved. Any other checked id falls through the switch
      // and changes nothing.
      switch (checkedId) {
        case R.id.rb_block_disallow:
          App.getInstance().getPreferenceSettings().setBlockWay("block_disallow");
          Timber.e("selected BLOCK_WAY_DISALLOW");
          break;
        case R.id.rb_block_reject:
          App.getInstance().getPreferenceSettings().setBlockWay("block_reject");
          Timber.e("selected BLOCK_WAY_REJECT");
          break;
        case R.id.rb_block_pick_hang:
          App.getInstance().getPreferenceSettings().setBlockWay("block_pick_hang");
          Timber.e("selected BLOCK_WAY_PICK_HANG");
          break;
      }
    });

    // This option controls removing call-log entries for blocked calls. It is stored as its own
    // flag, apart from the radio choice above.
    CheckBox cbIsRemoveBlockedCallLog = findViewById(R.id.cb_remove_block_call_log);
    cbIsRemoveBlockedCallLog.setChecked(App.getInstance().getPreferenceSettings().isRemoveBlockedCallLog());
    cbIsRemoveBlockedCallLog.setOnCheckedChangeListener(
        (buttonView, isChecked) -> App.getInstance().getPreferenceSettings()
            .setRemoveBlockedCallLog(isChecked));

  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The toolbar's up arrow closes this screen instead of navigating to a parent.
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  private void setToolBar() {
    toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    // The built-in title is blanked so that only the custom toolbar_title text set by setLabel
    // shows.
    getSupportActionBar().setTitle("");
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    setLabel("Block Settings");

  }

  protected void setLabel(String screenTitle) {
    TextView toolbar_title = findViewById(R.id.toolbar_title);
    toolbar_title.setText(screenTitle);
  }

  private void openContactGroup() {
    // The adapter is filled in the same order as group_list, so the clicked position "which"
    // indexes straight back into group_list to find the chosen group.
    ArrayList<Group> group_list = ContactUtils.fetchGroups(this);
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle("Select Group");
    final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,
            R.layout.custom_select_dialog_item);
    for (int i = 0; i < group_list.size(); i ++){
      arrayAdapter.add(group_list.get(i).getName());
    }

    // If the device has no groups, only a toast is shown and no dialog is built.
    if (arrayAdapter.getCount() == 0){
      Toast.makeText(this, "No group available", Toast.LENGTH_SHORT).show();
    } else {
        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // The chosen group's members are fetched by its contact_group_id before the group is
            // checked or stored.
            String id = group_list.get(which).contact_group_id;
            ArrayList<Contact> contactArrayList = ContactUtils.fetchGroupMembers(id, BlockSettingsActivity.this);
            addContactGroupTag(contactArrayList, group_list.get(which));
            dialog.dismiss();
          }
        });
        builder.show();
    }


  }


  private void openContactIntent(){
    // Picking from the phone-data URI returns one phone row, so both the number and the display
    // name can be read from the single cursor row in onActivityResult.
    Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
    startActivityForResult(contactPickerIntent, RESULT_PICK_CONTACT);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // A cancelled or failed pick is only logged, whatever request it came from.
    if (resultCode == RESULT_OK) {
      switch (requestCode) {
        case RESULT_PICK_CONTACT:
          // Only the first row of the picked phone entry is read, and the cursor is closed after.
          // Any failure here, such as missing data or a missing column, is printed and the pick is
          // dropped without a message.
          try (Cursor c = getContentResolver().query(data.getData(), null, null, null, null)) {
            c.moveToFirst();
            String number = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            String name = c.getString(c.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            addContactTag(number, name);
            Log.e("Name", name+","+number);
          } catch (Exception e) {
            e.printStackTrace();
          }
          break;
      }
    } else {
      Log.e("Failed","Not able to pick contact");
    }
  }


  private void addContactTag(String num, String name) {
    // A duplicate is looked up with the device's country code, the raw picked number, type
    // "by_number" and an empty group id, which is the same type every single-number row is stored
    // with.
    Block block =  databaseHandler.getBlockByPhoneAndType(
            String.valueOf(Utilities.getCountryCode(BlockSettingsActivity.this)),
            num, false, "by_number", "");

    if (block == null){
      // When the number cannot be parsed, block stays null and nothing is stored or shown, with no
      // message to the user.
      Phonenumber.PhoneNumber parsedNumber = Utilities.parseContact(BlockSettingsActivity.this, num);
      if (parsedNumber != null)
        block = new Block(num, name,"","by_number",
          String.valueOf(parsedNumber.getCountryCode()),String.valueOf(parsedNumber.getNationalNumber()));
      if (block != null) {
        // The tag is added only when the insert reports success, so the screen never shows a
        // number the database did not accept.
        if (databaseHandler.addBlock(block)) {
          addContactViewInFlowLayout(block);
        }
      }
    } else {
      Toast.makeText(this, "Contact number already in block list.", Toast.LENGTH_SHORT).show();
    }



  }

  private void addContactViewInFlowLayout(Block block) {
    // One tag layout per blocked number. Its close button captures both this Block and this
    // inflated view, so a tap deletes exactly that record and removes exactly that tag.
    final View inflatedLayout = getLayoutInflater().inflate(R.layout.item_block_contact_setting, null, false);
    TextView tv = inflatedLayout.findViewById(R.id.tvContactName);
    tv.setText(block.getName());
    inflatedLayout.findViewById(R.id.ivClose).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        databaseHandler.removeFromBlock(block);
        mFlowLayout.removeView(inflatedLayout);
      }
    });

    mFlowLayout.addView(inflatedLayout);
  }

  /**
   * Every stored block is read, but only "by_number" rows become tags here. Rows stored as
   * "by_group" members are represented by their group's tag instead.
   */
  private void addAllBlockNumbers() {
    ArrayList<Block> block = databaseHandler.getAllBlocks();
    for (int i=0;i<block.size();i++){
      if ("by_number".equals(block.get(i).getType()))
        addContactViewInFlowLayout(block.get(i));
    }
  }


  private void addContactGroupViewInFlowLayout(Group group) {
    // Built the same way as a number tag, but it is bound to the group list. Its close action
    // calls the group-removal method of the database handler.
    final View inflatedLayout = getLayoutInflater().inflate(R.layout.item_block_contact_setting, null, false);
    TextView tv = inflatedLayout.findViewById(R.id.tvContactName);
    tv.setText(group.getName());
    inflatedLayout.findViewById(R.id.ivClose).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        databaseHandler.removeGroupFromBlock(group);
        mGroupFlowLayout.removeView(inflatedLayout);
        // remove group block
      }
    });

    mGroupFlowLayout.addView(inflatedLayout);
  }

  /**
   * Each stored blocked group gets one tag, with no filtering by type.
   */
  private void addAllGroupBlockNumbers() {
    ArrayList<Group> block = databaseHandler.getAllBlockGroup();
    for (int i=0;i<block.size();i++){
      addContactGroupViewInFlowLayout(block.get(i));
    }
  }

  private void addContactGroupTag(ArrayList<Contact> contactArrayList, Group group) {

    // A group counts as already blocked when a stored group has the same contact_group_id, and
    // then only a toast is shown.
    Group grp = databaseHandler.getGroupById(group.getContact_group_id());
    if (grp == null){
      // A group with no members is refused with a toast, so an empty group is never stored.
      if (contactArrayList.size() > 0) {
        if (databaseHandler.addBlockGroup(group)) {
          // The group's tag appears as soon as the group row is saved, before any of its members
          // are processed.
          addContactGroupViewInFlowLayout(group);

          for (Contact contact : contactArrayList) {

            // Each member is checked against rows of type "by_group" for this group id, so a
            // member already stored for this group is skipped. A number that is also blocked on
            // its own does not count as a duplicate.
            Block block = databaseHandler.getBlockByPhoneAndType(
                    String.valueOf(Utilities.getCountryCode(BlockSettingsActivity.this)),
                    contact.getNumber(), false, "by_group", group.contact_group_id);

            if (block == null) {
              Phonenumber.PhoneNumber parsedNumber = Utilities.parseContact(
                      BlockSettingsActivity.this, contact.getNumber());
              // Members whose number cannot be parsed are skipped silently, and the result of each
              // member insert is not checked.
              if (parsedNumber != null)
                block = new Block(contact.getNumber(), contact.getName(), "", "by_group",
                        String.valueOf(parsedNumber.getCountryCode()),
                        String.valueOf(parsedNumber.getNationalNumber()),
                        group.contact_group_id);
              if (block != null) {
                databaseHandler.addBlock(block);
              }
            }
          }
        }
      } else {
        Toast.makeText(this, "Contacts not available in Group.", Toast.LENGTH_SHORT).show();
      }

    }else {
      Toast.makeText(this, "Group already in block list.", Toast.LENGTH_SHORT).show();
    }
  }
}
