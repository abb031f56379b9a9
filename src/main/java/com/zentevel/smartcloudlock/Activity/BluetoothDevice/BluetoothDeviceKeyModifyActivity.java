/*
 * Lets the user edit one lock key passed in by the launching intent: rename it, change its
 * password or its property flag, or delete it. Clicking a row opens a popup from
 * PopupWindowFactory. Text watchers and a checkbox listener copy what the user enters into the
 * fields name, password and property. Each confirm handler then either sends a YnBleManager
 * command to the lock or broadcasts the edited key so it can be saved. Results come back as
 * broadcasts to broadcastReceiver, which closes dialogs, shows toasts and, after a property
 * change, forwards the lock's reply as a ModifyKey broadcast.
 */
package com.zentevel.smartcloudlock.Activity.BluetoothDevice;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zentevel.smartcloudlock.Model.QualariaKey;
import com.zentevel.smartcloudlock.R;
import com.zentevel.smartcloudlock.Utils.DialogManager;
import com.zentevel.smartcloudlock.Utils.QualariaUtils;
import com.zentevel.smartcloudlock.widget.PopupWindowFactory;
import com.qualaria.ynblelib.clj.data.BleDevice;
import com.qualaria.ynblelib.qualaria.YnBleManager;

public class BluetoothDeviceKeyModifyActivity extends Activity implements
		View.OnClickListener
{
	/**
	 * The key being edited; it is changed in place by a rename and by property replies, then sent
	 * in ModifyKey broadcasts.
	 */
	private QualariaKey qualariaKey;
	private EditText keyName;
	private CheckBox isManagerCB;
	/**
	 * Starts as the intent's device and is replaced whenever BleDeviceConnectSuccess arrives;
	 * every isAuthed check and command uses the current value.
	 */
	private BleDevice bleDevice;
	/**
	 * Live popup text, written by the text watchers below and read by the confirm handlers.
	 */
	private String password;
	private String name;
	/**
	 * property follows the checkbox while originalProperty keeps the value from when the popup
	 * opened; if they are equal on confirm, nothing is sent.
	 */
	private boolean property;
	private boolean originalProperty;
	/**
	 * Set before each bleCmdModifyUser so the shared ModifyUser.EOK reply can tell a password
	 * change from a property change.
	 */
	private boolean isModifyPassword;
	// The receiver is registered once, on the first onStart, and unregistered in onDestroy.
	private boolean isReceiverRegistered;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bluetoothdevice_key_modify);
		QualariaUtils.setTransparentStatusBar(this);
		// Intent data must be read before initComponent, which reads the key type to hide rows.
		getDataFromLastActivity();
		initComponent();
	}
	
	private void getDataFromLastActivity()
	{
		// The launching intent must carry a Serializable QualariaKey and a Parcelable BleDevice
		// extra; initComponent dereferences the key at once.
		qualariaKey = (QualariaKey) getIntent()
				.getSerializableExtra("QualariaKey");
		bleDevice = getIntent().getParcelableExtra("BleDevice");
		
	}
	
	private void initComponent()
	{
		RelativeLayout modifyNameLayout = findViewById(R.id.bluetoothDeviceKeyModifyActivity_modifyName);
		RelativeLayout modifyPropertyLayout = findViewById(R.id.bluetoothDeviceKeyModifyActivity_modifyProperty);
		RelativeLayout modifyPasswordLayout = findViewById(R.id.bluetoothDeviceKeyModifyActivity_modifyPassword);
		LinearLayout deleteLayout = findViewById(R.id.bluetoothDeviceKeyModifyActivity_deleteLayout);
		LinearLayout returnLayout = findViewById(R.id.bluetoothDeviceKeyModifyActivity_returnLayout);
		
		returnLayout.setOnClickListener(this);
		deleteLayout.setOnClickListener(this);
		modifyNameLayout.setOnClickListener(this);
		modifyPropertyLayout.setOnClickListener(this);
		modifyPasswordLayout.setOnClickListener(this);
		// Only key type 2 shows the password row. A type 6 key also hides the property row, and
		// when its property is 1 it hides the delete row too.
		if (qualariaKey.getKeyType() != 2)
		{
			modifyPasswordLayout.setVisibility(View.GONE);
		}
		if (qualariaKey.getKeyType() == 6)
		{
			modifyPropertyLayout.setVisibility(View.GONE);
			if (qualariaKey.getKeyProperty() == 1)
				deleteLayout.setVisibility(View.GONE);
		}
	}
	
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.bluetoothDeviceKeyModifyActivity_returnLayout:
				finish();
				break;
			case R.id.bluetoothDeviceKeyModifyActivity_modifyName:
				// name starts as the current key name, so confirming an untouched popup compares
				// equal and just closes it.
				name = qualariaKey.getKeyName();
				PopupWindowFactory
						.getInstance()
						.showBluetoothDeviceModifyKeyNamePopupwindow(this, name,
								nameTextWatcher, new View.OnClickListener()
								{
									
									public void onClick(View v)
									{
										// The comparison ignores case, so renaming "Door" to
										// "door" counts as no change and nothing is saved.
										if (qualariaKey
												.getKeyName()
												.equalsIgnoreCase(name))
										{
											PopupWindowFactory.getInstance()
													.dismissPopupWindow();
										} else
										{
											Bundle bundle = new Bundle();
											// The new name is written into the held key before the
											// ModifyKey broadcast; a rename sends no lock command,
											// and the loading dialog stays open until
											// SaveKeySuccess.
											qualariaKey.setKeyName(name);
											bundle.putSerializable(
													"ModifyQualariaKey", qualariaKey);
											Intent intent = new Intent();
											intent.setAction("ModifyKey");
											intent.setPackage(getPackageName());
											intent.putExtras(bundle);
											sendBroadcast(intent);
											DialogManager.getInstance()
													.showLoadingDialog(
															BluetoothDeviceKeyModifyActivity.this,
															"正在保存", true, false);
										}
									}
								});
				break;
			case R.id.bluetoothDeviceKeyModifyActivity_modifyPassword:
				// The popup opens empty, so no password from an earlier popup is kept.
				password = null;
				// The popup opens only when the device is authed, and the confirm handler checks
				// again because the link can drop while the popup is open.
				if (YnBleManager.getInstance().isAuthed(bleDevice))
					PopupWindowFactory.getInstance()
							.showBluetoothDeviceModifyPasswordPopupwindow(this,
									passwordTextWatcher,
									new View.OnClickListener()
									{
										@Override
										public void onClick(View v)
										{
											// Without a typed password there is nothing to send.
											if (password == null || password.isEmpty())
												return;
											// Hides the soft keyboard before the popup moves on to
											// its result page.
											InputMethodManager imm = (InputMethodManager) v
													.getContext()
													.getSystemService(
															Context.INPUT_METHOD_SERVICE);
											if (imm.isActive())
												imm.hideSoftInputFromWindow(
														v.getWindowToken(),
														0);
											if (YnBleManager.getInstance()
													.isAuthed(bleDevice))
											{
												// The flag is set before the command so the reply is
												// read as a password change; the key's current
												// index, type and property are resent with the new
												// password.
												isModifyPassword = true;
												YnBleManager
														.getInstance()
														.bleCmdModifyUser(
																qualariaKey.getKeyIndex(),
																qualariaKey.getKeyType(),
																qualariaKey.getKeyProperty(),
																password, true);
											} else
											{
												Toast.makeText(
														BluetoothDeviceKeyModifyActivity.this,
														"请先连接蓝牙锁",
														Toast.LENGTH_SHORT)
														.show();
												PopupWindowFactory
														.getInstance()
														.dismissPopupWindow();
											}
										}
									});
				else
					Toast.makeText(this, "请先连接蓝牙锁", Toast.LENGTH_SHORT)
							.show();
				break;
			case R.id.bluetoothDeviceKeyModifyActivity_modifyProperty:
				if (YnBleManager.getInstance().isAuthed(bleDevice))
				{
					// The checkbox starts from the key: property 1 becomes checked, and any other
					// value unchecked.
					originalProperty = qualariaKey.getKeyProperty() == 1;
					property = originalProperty;
					PopupWindowFactory.getInstance()
							.showBluetoothDeviceModifyPropertyPopupwindow(this,
									originalProperty, isManagerListener,
									new View.OnClickListener()
									{
										
										@Override
										public void onClick(View v)
										{
											if (property == originalProperty)
											{
												PopupWindowFactory.getInstance()
														.dismissPopupWindow();
											} else
											{
												if (YnBleManager
														.getInstance()
														.isAuthed(bleDevice))
												{
													isModifyPassword = false;
													DialogManager.getInstance()
															.showLoadingDialog(
																	BluetoothDeviceKeyModifyActivity.this,
																	"正在保存",
																	true,
																	false);
													// Sends the toggled property as 1 or 0 with no
													// password; the held key changes only when
													// ModifyUser.EOK returns the lock's values.
													YnBleManager
															.getInstance()
															.bleCmdModifyUser(
																	qualariaKey.getKeyIndex(),
																	qualariaKey.getKeyType(),
																	property ? 1
																			: 0,
																	null, true);
												} else
												{
													Toast.makeText(
															BluetoothDeviceKeyModifyActivity.this,
															"请先连接蓝牙锁",
															Toast.LENGTH_SHORT)
															.show();
													PopupWindowFactory
															.getInstance()
															.dismissPopupWindow();
												}
											}
										}
									});
				} else
					Toast.makeText(this, "请先连接蓝牙锁", Toast.LENGTH_SHORT)
							.show();
				break;
			case R.id.bluetoothDeviceKeyModifyActivity_deleteLayout:
				// Type 6 entries reach the share confirmation even without a connection, because
				// that path has a broadcast fallback; every other type needs an authed device
				// first.
				if (qualariaKey.getKeyType() == 6)
				{
					showConfirmDeleteSharePopupWindow();
				} else if (YnBleManager.getInstance().isAuthed(bleDevice))
				{
					showConfirmDeleteKeyPopupWindow();
				} else
				{
					Toast.makeText(this, "请先连接蓝牙锁", Toast.LENGTH_SHORT)
							.show();
				}
				break;
			default:
				break;
		}
	}
	
	private void showConfirmDeleteSharePopupWindow()
	{
		PopupWindowFactory.getInstance().showWarningPopupWindow(this, "提示",
				"确定删除该分享用户吗", new View.OnClickListener()
				{
					public void onClick(View v)
					{
						PopupWindowFactory.getInstance().dismissPopupWindow();
						DialogManager.getInstance().showLoadingDialog(
								BluetoothDeviceKeyModifyActivity.this, "正在删除",
								true, false);
						// When authed, the lock clears the slot; otherwise a DeleteShare broadcast
						// carries the key. Either way the loading dialog is shown, and this
						// activity closes it only on a DeleteBluetoothDeviceKey result.
						if (YnBleManager.getInstance().isAuthed(bleDevice))
						{
							// The index is narrowed to short, so only indexes up to 32767 pass
							// unchanged.
							YnBleManager.getInstance().bleCmdClearUser(
									(short) qualariaKey.getKeyIndex(), true);
						} else
						{
							Bundle bundle = new Bundle();
							bundle.putSerializable("DeleteQualariaKey", qualariaKey);
							Intent intent = new Intent();
							intent.putExtras(bundle);
							intent.setAction("DeleteShare");
							intent.setPackage(getPackageName());
							sendBroadcast(intent);
						}
					}
				});
	}
	
	private void showConfirmDeleteKeyPopupWindow()
	{
		PopupWindowFactory.getInstance().showWarningPopupWindow(this, "提示",
				"确定删除该钥匙吗", new View.OnClickListener()
				{
					public void onClick(View v)
					{
						// The confirm popup closes before the connection check, so a lost
						// connection ends with only a toast and no loading dialog.
						PopupWindowFactory.getInstance().dismissPopupWindow();
						if (YnBleManager.getInstance().isAuthed(bleDevice))
						{
							DialogManager.getInstance().showLoadingDialog(
									BluetoothDeviceKeyModifyActivity.this,
									"正在删除", true, false);
							YnBleManager.getInstance().bleCmdClearUser(
									(short) qualariaKey.getKeyIndex(), true);
						} else
						{
							Toast.makeText(
									BluetoothDeviceKeyModifyActivity.this,
									"请先连接蓝牙锁", Toast.LENGTH_SHORT).show();
						}
					}
				});
	}
	
	/**
	 * Copies each checkbox toggle into property, where the confirm handler compares it with
	 * originalProperty.
	 */
	private CompoundButton.OnCheckedChangeListener isManagerListener = new CompoundButton.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked)
		{
			property = isChecked;
		}
	};
	
	private TextWatcher nameTextWatcher = new TextWatcher()
	{
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after)
		{
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count)
		{
			// onTextChanged is given the whole current text, so name holds the full field rather
			// than the last edit.
			name = s.toString();
		}
		
		@Override
		public void afterTextChanged(Editable s)
		{
		}
	};
	private TextWatcher passwordTextWatcher = new TextWatcher()
	{
		
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after)
		{
		}
		
		public void onTextChanged(CharSequence s, int start, int before,
				int count)
		{
			password = s.toString();
		}
		
		@Override
		public void afterTextChanged(Editable s)
		{
		}
	};
	
	protected void onStart()
	{
		super.onStart();
		// Later onStart calls return here, so the same receiver is never registered twice.
		if (isReceiverRegistered)
			return;
		isReceiverRegistered = true;
		IntentFilter filter = new IntentFilter();
		filter.addAction("BleDeviceConnectSuccess");
		filter.addAction("ModifyUser.EOK");
		filter.addAction("ModifyUser.EPWDEXIST");
		filter.addAction("ModifyUser.EADMINFULL");
		filter.addAction("ModifyUser.EFAIL");
		filter.addAction("DeleteBluetoothDeviceKeySuccess");
		filter.addAction("DeleteBluetoothDeviceKeyOnlyAdmin");
		filter.addAction("DeleteBluetoothDeviceKeyFail");
		filter.addAction("SaveKeySuccess");
		// From API 33 a dynamic receiver must declare its export state; RECEIVER_NOT_EXPORTED
		// limits delivery to broadcasts sent by this app.
		if (Build.VERSION.SDK_INT >= 33)
		{
			registerReceiver(broadcastReceiver, filter,
					Context.RECEIVER_NOT_EXPORTED);
		} else
		{
			registerReceiver(broadcastReceiver, filter);
		}
	}
	
	protected void onDestroy()
	{
		super.onDestroy();
		// Pairs with the single registration made in onStart.
		unregisterReceiver(broadcastReceiver);
	}
	
	protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Each case matches an action added in onStart; any other action falls through with no
			// effect.
			switch (action)
			{
				case "BleDeviceConnectSuccess":
					// Keeps later isAuthed checks and commands aimed at the reconnected device.
					bleDevice = intent.getParcelableExtra("BleDevice");
					break;
				case "ModifyUser.EFAIL":
					DialogManager.getInstance().dismissLoadingDialog();
					Toast.makeText(BluetoothDeviceKeyModifyActivity.this,
							"不能修改唯一管理员权限", Toast.LENGTH_SHORT).show();
					break;
				case "ModifyUser.EADMINFULL":
					DialogManager.getInstance().dismissLoadingDialog();
					Toast.makeText(BluetoothDeviceKeyModifyActivity.this,
							"管理员已满", Toast.LENGTH_SHORT).show();
					break;
				case "ModifyUser.EOK":
					// A password change finishes inside the popup: page 1 shows the success text,
					// and no save broadcast is sent.
					if (isModifyPassword)
					{
						PopupWindowFactory.getInstance().setSuccessText(
								"修改数字密码成功");
						PopupWindowFactory.getInstance()
								.setViewPagerToTargetItem(
										BluetoothDeviceKeyModifyActivity.this,
										1);
					} else
					{
						// The lock's reply supplies the stored values, with defaults of -1 for
						// index and type and 0 for property when an extra is absent. These
						// overwrite the held key before it is broadcast for saving.
						int keyIndex = intent.getIntExtra("KeyId", -1);
						int keyType = intent.getIntExtra("KeyType", -1);
						int keyProperty = intent.getIntExtra("KeyProperty", 0);
						Bundle bundle = new Bundle();
						qualariaKey.setKeyProperty(keyProperty);
						qualariaKey.setKeyIndex(keyIndex);
						qualariaKey.setKeyType(keyType);
						bundle.putSerializable("ModifyQualariaKey", qualariaKey);
						Intent intent2 = new Intent();
						intent2.setAction("ModifyKey");
						intent2.setPackage(getPackageName());
						intent2.putExtras(bundle);
						sendBroadcast(intent2);
						// This loading dialog stays open until SaveKeySuccess closes it.
						DialogManager.getInstance().showLoadingDialog(
								BluetoothDeviceKeyModifyActivity.this, "正在保存",
								true, false);
					}
					break;
				case "ModifyUser.EPWDEXIST":
					// Page 2 of the password popup shows the failure text; the popup is not
					// dismissed, so the user can enter another password.
					PopupWindowFactory.getInstance()
							.setFailText("修改失败,密码已存在");
					PopupWindowFactory.getInstance().setViewPagerToTargetItem(
							BluetoothDeviceKeyModifyActivity.this,
							2);
					break;
				case "DeleteBluetoothDeviceKeyOnlyAdmin":
					DialogManager.getInstance().dismissLoadingDialog();
					Toast.makeText(BluetoothDeviceKeyModifyActivity.this,
							"不能删除唯一管理员", Toast.LENGTH_SHORT).show();
					break;
				// Ends both the rename flow and the property flow by closing the loading dialog
				// and the popup.
				case "SaveKeySuccess":
					DialogManager.getInstance().dismissLoadingDialog();
					PopupWindowFactory.getInstance().dismissPopupWindow();
					Toast.makeText(BluetoothDeviceKeyModifyActivity.this, "保存成功",
							Toast.LENGTH_SHORT).show();
					break;
				case "DeleteBluetoothDeviceKeySuccess":
					DialogManager.getInstance().dismissLoadingDialog();
					Toast.makeText(BluetoothDeviceKeyModifyActivity.this, "删除成功",
							Toast.LENGTH_SHORT).show();
					// The key no longer exists on the lock, so the edit screen closes.
					finish();
					break;
				case "DeleteBluetoothDeviceKeyFail":
					DialogManager.getInstance().dismissLoadingDialog();
					Toast.makeText(BluetoothDeviceKeyModifyActivity.this, "删除失败",
							Toast.LENGTH_SHORT).show();
					break;
			}
		}
	};
	
}
