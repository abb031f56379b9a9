/*
 * Converts cloud responses into the app's model objects and back: gateway lists, lock key lists,
 * sub-device status and operation logs are read from fastjson objects, and key lists are written
 * back into the compact text form they arrive in. Key lists travel as a single dataString in which
 * records are joined by '+' and fields by ',', so each key parser splits twice and each serializer
 * joins the fields in the order its parser reads them. The two log parsers turn numeric command
 * and key-type codes into display strings and icon codes. Every method is static and the class has
 * no fields, so calls share no state and need no order.
 */
package com.zentevel.smartcloudlock.Model.Factory;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zentevel.smartcloudlock.Model.BluetoothDeviceKey;
import com.zentevel.smartcloudlock.Model.BluetoothDeviceLog;
import com.zentevel.smartcloudlock.Model.Gateway;
import com.zentevel.smartcloudlock.Model.GatewayDeviceKey;
import com.zentevel.smartcloudlock.Model.GatewayDeviceLog;
import com.zentevel.smartcloudlock.Model.SubDevice;
import com.zentevel.smartcloudlock.Model.QualariaBluetoothKey;
import com.zentevel.smartcloudlock.Model.QualariaFingerprintKey;
import com.zentevel.smartcloudlock.Model.QualariaKey;
import com.zentevel.smartcloudlock.Model.QualariaPasswordKey;
import com.zentevel.smartcloudlock.Model.QualariaRficKEY;
import com.zentevel.smartcloudlock.Model.QualariaUndefineKey;
import com.zentevel.smartcloudlock.Utils.QualariaUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds no fields, so every method works only from its arguments and can be called in any order.
 */
public class ModelFactory {


    /**
     * 解析网关列表
     *
     * @param gateWayJSONArray 解析JSONArray
     * @return List<Gateway> 网关列表
     */
    public static List<Gateway> parseJSONArrayToGateWays(JSONArray gateWayJSONArray) {
        // One Gateway is built per array element, in array order; an empty array yields an empty
        // list.
        List<Gateway> gateways = new ArrayList<>();
        int gatewayNumber = gateWayJSONArray.size();
        for (int i = 0; i < gatewayNumber; i++) {
            Gateway gateway = new Gateway();
            gateway.setUuid(gateWayJSONArray.getJSONObject(i).getString("uuid"));
            gateway.setDisplayName(gateWayJSONArray.getJSONObject(i).getString("displayName"));
            gateway.setThumbnail(gateWayJSONArray.getJSONObject(i).getString("thumbnail"));
            gateway.setMac(gateWayJSONArray.getJSONObject(i).getString("mac"));
            gateway.setSn(gateWayJSONArray.getJSONObject(i).getString("sn"));
            gateway.setModel(gateWayJSONArray.getJSONObject(i).getString("model"));
            gateway.setNickName(gateWayJSONArray.getJSONObject(i).getString("nickName"));
            // onlineState is a nested object whose value field holds the state, so every element
            // must carry an onlineState object for this chained call to succeed.
            gateway.setOnlineState(gateWayJSONArray.getJSONObject(i).getJSONObject("onlineState").getString("value"));
            gateways.add(gateway);
        }
        return gateways;
    }

    /*
     * 编号,类型,用户属性,用户名称+编号,类型,用户属性,用户名称
     *
     * */
    public static List<GatewayDeviceKey> parseJSONObjectToGatewayDeviceKeys(JSONObject keysJSONObject) {
        // Each '+'-separated record has three or four comma fields; for example "1,2,0,Tom+3,1,1"
        // gives key 1 named Tom and key 3 with an empty name.
        List<GatewayDeviceKey> gatewayDeviceKeys = new ArrayList<>();
        // dataString must be present: a missing key gives null from getString, and the
        // equalsIgnoreCase call below would then fail.
        String gatewayDeviceKeysArrayString = keysJSONObject.getString("dataString");
        // The empty check matters because splitting "" yields one empty record, which parseInt
        // would reject; an empty dataString therefore gives an empty list.
        if (!gatewayDeviceKeysArrayString.equalsIgnoreCase("")) {
            // '+' is a regex metacharacter, so it is escaped for split.
            String[] gatewayDeviceKeysString = gatewayDeviceKeysArrayString.split("\\+");
            for (String s : gatewayDeviceKeysString) {
                String[] gatewayDeviceKeyArray = s.split(",");
                int id = Integer.parseInt(gatewayDeviceKeyArray[0]);
                int type = Integer.parseInt(gatewayDeviceKeyArray[1]);
                int userType = Integer.parseInt(gatewayDeviceKeyArray[2]);
                String name = "";
                // String.split drops trailing empty strings, so a record ending in a comma such as
                // "5,1,0," has only three fields and keeps the empty name; a record with more than
                // four fields also keeps the empty name.
                if (gatewayDeviceKeyArray.length == 4) {
                    name = gatewayDeviceKeyArray[3];
                }
                GatewayDeviceKey gatewayDeviceKey = new GatewayDeviceKey();
                gatewayDeviceKey.setId(id);
                gatewayDeviceKey.setType(type);
                gatewayDeviceKey.setUserType(userType);
                gatewayDeviceKey.setName(name);
                gatewayDeviceKeys.add(gatewayDeviceKey);
            }
        }
        return gatewayDeviceKeys;
    }

    /*
     * 编号,类型,用户属性,用户名称,手,手指+编号,类型,用户属性,用户名称,手,手指
     *
     * */
    public static List<BluetoothDeviceKey> parseJSONObjectToBluetoothDeviceKeys(JSONObject keysJSONObject) {
        // Unlike the gateway format, every record must have all six fields; a shorter record
        // throws ArrayIndexOutOfBoundsException out of this method.
        List<BluetoothDeviceKey> bluetoothDeviceKeys = new ArrayList<>();
        String bluetoothDeviceKeysString = keysJSONObject.getString("dataString");
        // Same guard as the gateway parser: an empty dataString returns an empty list instead of
        // failing in parseInt.
        if (!bluetoothDeviceKeysString.equalsIgnoreCase("")) {
            String[] bluetoothDeviceKeyArray = bluetoothDeviceKeysString.split("\\+");
            for (String bluetoothDeviceKeyString : bluetoothDeviceKeyArray) {
                String[] bluetoothDeviceKeyFields = bluetoothDeviceKeyString.split(",");
                int id = Integer.parseInt(bluetoothDeviceKeyFields[0]);
                int type = Integer.parseInt(bluetoothDeviceKeyFields[1]);
                int userType = Integer.parseInt(bluetoothDeviceKeyFields[2]);
                // An empty name between commas, as in "2,1,0,,0,3", is kept as "" because split
                // drops only trailing empties.
                String name = bluetoothDeviceKeyFields[3];
                int hand = Integer.parseInt(bluetoothDeviceKeyFields[4]);
                int finger = Integer.parseInt(bluetoothDeviceKeyFields[5]);
                BluetoothDeviceKey bluetoothDeviceKey = new BluetoothDeviceKey();
                bluetoothDeviceKey.setId(id);
                bluetoothDeviceKey.setType(type);
                bluetoothDeviceKey.setUserType(userType);
                bluetoothDeviceKey.setName(name);
                bluetoothDeviceKey.setHand(hand);
                bluetoothDeviceKey.setFinger(finger);

                // 跳过编号重复的钥匙
                List<Integer> idArray = new ArrayList<>();
                // The id list is rebuilt from the keys accepted so far on every record, so the
                // first record with a given id wins: "4,1,0,A,0,1+4,2,0,B,0,0" keeps only A. This
                // rebuild makes the loop quadratic in the number of records.
                for (int i = 0; i < bluetoothDeviceKeys.size(); i++) {
                    idArray.add(bluetoothDeviceKeys.get(i).getId());
                }
                if (!idArray.contains(id)) {
                    bluetoothDeviceKeys.add(bluetoothDeviceKey);
                }
            }
        }
        return bluetoothDeviceKeys;
    }

    /**
     * Reads the same '+' and ',' dataString as the other key parsers but builds a QualariaKey
     * subclass chosen by the type field.
     */
    public static List<QualariaKey> parseJSONObjectToQualariaKeys(JSONObject keysJSONObject) {
        List<QualariaKey> qualariaKeys = new ArrayList<>();
        // dataString must be present, and an empty one yields an empty list for the same reason as
        // in the gateway parser.
        String qualariaKeysArrayString = keysJSONObject.getString("dataString");
        if (!qualariaKeysArrayString.equalsIgnoreCase("")) {
            String[] qualariaKeysString = qualariaKeysArrayString.split("\\+");
            for (String s : qualariaKeysString) {
                String[] qualariaKeyArray = s.split(",");
                int id = Integer.parseInt(qualariaKeyArray[0]);
                int type = Integer.parseInt(qualariaKeyArray[1]);
                int userType = Integer.parseInt(qualariaKeyArray[2]);
                // Every record needs at least four fields, since the name at index 3 is read
                // before the type is examined; only type 1 also needs fields 4 and 5.
                String name = qualariaKeyArray[3];
                // No type setter is called on any branch, so the numeric type is carried only by
                // which class is instantiated.
                QualariaKey qualariaKey;
                int hand;
                int finger;
                switch (type) {
                    // Type 1 is the only layout that uses hand and finger: "7,1,0,Ann,1,2" gives a
                    // fingerprint key at index 7 with hand 1 and finger 2.
                    case 1:
                        hand = Integer.parseInt(qualariaKeyArray[4]);
                        finger = Integer.parseInt(qualariaKeyArray[5]);
                        qualariaKey = new QualariaFingerprintKey();
                        qualariaKey.setKeyIndex(id);
                        qualariaKey.setKeyProperty(userType);
                        qualariaKey.setKeyName(name);
                        ((QualariaFingerprintKey) qualariaKey).setHand(hand);
                        ((QualariaFingerprintKey) qualariaKey).setFinger(finger);
                        break;
                    case 2:
                        qualariaKey = new QualariaPasswordKey();
                        qualariaKey.setKeyIndex(id);
                        qualariaKey.setKeyProperty(userType);
                        qualariaKey.setKeyName(name);
                        break;
                    case 3:
                        qualariaKey = new QualariaRficKEY();
                        qualariaKey.setKeyIndex(id);
                        qualariaKey.setKeyProperty(userType);
                        qualariaKey.setKeyName(name);
                        break;
                    case 6:
                        qualariaKey = new QualariaBluetoothKey();
                        qualariaKey.setKeyIndex(id);
                        qualariaKey.setKeyProperty(userType);
                        qualariaKey.setKeyName(name);
                        break;
                    // Types other than 1, 2, 3 and 6 become QualariaUndefineKey rather than being
                    // dropped. Their index, property and name are kept.
                    default:
                        qualariaKey = new QualariaUndefineKey();
                        qualariaKey.setKeyIndex(id);
                        qualariaKey.setKeyProperty(userType);
                        qualariaKey.setKeyName(name);
                        break;
                }
                // Every record is added with no id check, so unlike the Bluetooth parser repeated
                // indexes produce repeated keys.
                qualariaKeys.add(qualariaKey);
            }
        }
        return qualariaKeys;
    }


    /**
     * Inverse of parseJSONObjectToGatewayDeviceKeys: writes id,type,userType,name per key and puts
     * '+' only between records, so an empty list gives "" and a single key has no separator. Names
     * are written as they are, so a round trip holds only while names contain no ',' or '+'; a
     * null name is appended as the text "null".
     */
    public static String parseGatewayDeviceKeysToJSONString(List<GatewayDeviceKey> gatewayDeviceKeys) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < gatewayDeviceKeys.size(); i++) {
            if (i != 0) {
                stringBuilder.append("+");
            }
            stringBuilder.append(gatewayDeviceKeys.get(i).getId()).append(",");
            stringBuilder.append(gatewayDeviceKeys.get(i).getType()).append(",");
            stringBuilder.append(gatewayDeviceKeys.get(i).getUserType()).append(",");
            // The name is the last field and takes no trailing comma, which matches the optional
            // fourth field the parser reads.
            stringBuilder.append(gatewayDeviceKeys.get(i).getName());
        }
        return stringBuilder.toString();
    }

    /**
     * Writes the six-field layout that parseJSONObjectToBluetoothDeviceKeys expects, in its order:
     * id, type, userType, name, hand, finger. A key with id 4, type 1, userType 0, name A, hand 0
     * and finger 1 becomes "4,1,0,A,0,1", and keys are joined by '+' only between records.
     */
    public static String parseBluetoothDeviceKeysToJSONString(List<BluetoothDeviceKey> bluetoothDeviceKeys) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < bluetoothDeviceKeys.size(); i++) {
            if (i != 0) {
                stringBuilder.append("+");
            }
            stringBuilder.append(bluetoothDeviceKeys.get(i).getId()).append(",");
            stringBuilder.append(bluetoothDeviceKeys.get(i).getType()).append(",");
            stringBuilder.append(bluetoothDeviceKeys.get(i).getUserType()).append(",");
            stringBuilder.append(bluetoothDeviceKeys.get(i).getName()).append(",");
            stringBuilder.append(bluetoothDeviceKeys.get(i).getHand()).append(",");
            stringBuilder.append(bluetoothDeviceKeys.get(i).getFinger());
        }
        return stringBuilder.toString();
    }

    /**
     * Writes index, type and property from the key getters, then the name followed by a fixed 0,0
     * in the fifth and sixth positions, the slots that the type-1 branch of
     * parseJSONObjectToQualariaKeys reads as hand and finger.
     */
    public static String parseQualariaKeysToJSONString(List<QualariaKey> qualariaKeys) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < qualariaKeys.size(); i++) {
            // The separator goes only between records, so an empty list returns an empty string.
            if (i != 0) {
                stringBuilder.append("+");
            }
            stringBuilder.append(qualariaKeys.get(i).getKeyIndex()).append(",");
            stringBuilder.append(qualariaKeys.get(i).getKeyType()).append(",");
            stringBuilder.append(qualariaKeys.get(i).getKeyProperty()).append(",");
            stringBuilder.append(qualariaKeys.get(i).getKeyName()).append(",").append("0,0");
            if (qualariaKeys.get(i).getKeyType() == 1) {
                stringBuilder.append("0,");
                stringBuilder.append("0,");
            }
        }
        return stringBuilder.toString();
    }


    /**
     * Returns null when SubDeviceList is absent or its value has fewer than 12 characters;
     * otherwise a SubDevice describing only the last entry of that list.
     */
    public static SubDevice parseJSONObjectToSubDevice(JSONObject subDeviceJSONObject) {
        SubDevice subDevice = null;
        String subDeviceListValue;
        // Any exception here, including the failure when SubDeviceList is missing and
        // getJSONObject gives null, ends the method with the still-null subDevice.
        try {
            subDeviceListValue = subDeviceJSONObject.getJSONObject("SubDeviceList").getString("value");
        } catch (Exception e) {
            return subDevice;
        }
        // The list value is read as back-to-back 12-character MAC strings, and integer division
        // drops a trailing partial entry: 30 characters give 2 entries, and the substring below
        // takes characters 12 to 24.
        int subDeviceNumber = subDeviceListValue.length() / 12;
        if (subDeviceNumber != 0) {
            subDevice = new SubDevice();
            String subDeviceListLastDeviceValue = subDeviceListValue.substring((subDeviceNumber - 1) * 12, subDeviceNumber * 12);
            // Only this last MAC is stored; earlier entries in the list are not kept.
            subDevice.setMac(subDeviceListLastDeviceValue);

            // 解析出电量
            String value = "0";
            // Battery stays 0 when the BatteryPercentage object is missing, since the failed
            // chained call is caught and leaves the default in place; a value that is present must
            // be a decimal integer for parseInt.
            try {
                value = subDeviceJSONObject.getJSONObject("BatteryPercentage").getString("value");
            } catch (Exception e) {
            }
            subDevice.setBattery(Integer.parseInt(value));

            // SubDeviceState is optional; without it the online state is not set by this method.
            JSONObject subDeviceState = subDeviceJSONObject.getJSONObject("SubDeviceState");
            if (subDeviceState != null) {
                subDevice.setOnlineState(subDeviceState.getInteger("value"));
            }

        }
        return subDevice;
    }

    /**
     * Builds display entries for gateway operation records; a null array returns null rather than
     * an empty list, so callers must check for null. Each record's value is a comma list whose
     * first field is the command code; the fields read after it depend on the command, and a
     * record lacking them throws ArrayIndexOutOfBoundsException, which this method does not catch.
     */
    public static List<GatewayDeviceLog> parseJSONArrayToOperationLogs(JSONArray resultJSONArray) {
        List<GatewayDeviceLog> operationLogs = null;
        if (resultJSONArray != null) {
            operationLogs = new ArrayList<>();
            for (int i = 0; i < resultJSONArray.size(); i++) {
                JSONObject jsonObject = resultJSONArray.getJSONObject(i);
                // The time comes from the record's when field, not from inside value as in the
                // Bluetooth log parser.
                String timestamp = jsonObject.getString("when");
                String uuid = jsonObject.getString("uuid");
                String value = jsonObject.getString("value");
                String cmd = value.split(",")[0];
                // These defaults remain for any unlisted command or sub-code, so such records are
                // still added with empty text and icon 0.
                String content = "";
                String title = "";
                String body = "";
                int iconType = 0;

                // iconType groups events: 1 fingerprint, 2 password, 3 card, 7 app, 8 freeze or
                // alarm, 9 key management and low battery, and 0 for everything else.
                switch (cmd) {
                    case "2":
                        // Unlock record: field 2 is the user number and field 3 the method. For
                        // "2,0,5,1" the result is content 用户<5>-指纹开锁, title 钥匙<5>, body 指纹开锁 and
                        // icon 1.
                        String user = value.split(",")[2];
                        String way = value.split(",")[3];
                        switch (way) {
                            case "0":
                                content = "未知方式开锁";
                                title = "";
                                body = "";
                                iconType = 0;
                                break;
                            case "1":
                                content = "用户<" + user + ">-指纹开锁";
                                title = "钥匙<" + user + ">";
                                body = "指纹开锁";
                                iconType = 1;
                                break;
                            case "2":
                                content = "用户<" + user + ">-密码开锁";
                                title = "钥匙<" + user + ">";
                                body = "密码开锁";
                                iconType = 2;
                                break;
                            case "3":
                                content = "用户<" + user + ">-卡开锁";
                                title = "钥匙<" + user + ">";
                                body = "卡开锁";
                                iconType = 3;
                                break;
                            case "4":
                                content = "用户<" + user + ">-钥匙开锁";
                                title = "钥匙<" + user + ">";
                                body = "钥匙开锁";
                                iconType = 0;
                                break;
                            case "5":
                                content = "用户<" + user + ">-遥控开锁";
                                title = "钥匙<" + user + ">";
                                body = "遥控开锁";
                                iconType = 0;
                                break;
                            case "6":
                                content = "用户<" + user + ">-蓝牙开锁";
                                title = "钥匙<" + user + ">";
                                body = "蓝牙开锁";
                                iconType = 0;
                                break;
                            // Methods 7 and 8 do not show the user number, although field 2 must
                            // still exist for the split above.
                            case "7":
                                content = "APP远程开锁";
                                title = "手机用户";
                                body = "App开锁";
                                iconType = 7;
                                break;
                            case "8":
                                content = "门内开锁";
                                title = "";
                                body = "";
                                iconType = 0;
                                break;
                            default:
                                break;
                        }
                        break;
                    case "3":
                        // A remote lock reads no fields beyond the command.
                        content = "远程关锁";
                        title = "手机用户";
                        body = "App关锁";
                        iconType = 7;
                        break;
                    case "13":
                        // Freeze record: the title and icon are set before field 2 is examined, so
                        // an unknown method still yields a titled entry with empty content and
                        // body.
                        title = "门锁冻结";
                        iconType = 8;
                        String way13 = value.split(",")[2];
                        switch (way13) {
                            case "0":
                                content = "门锁冻结<未知方式冻结>";
                                body = "未知方式冻结";
                                break;
                            case "1":
                                content = "门锁冻结<指纹开锁>";
                                body = "指纹开锁";
                                break;
                            case "2":
                                content = "门锁冻结<密码开锁>";
                                body = "密码开锁";
                                break;
                            case "3":
                                content = "门锁冻结<卡开锁>";
                                body = "感应卡开锁";
                                break;
                            case "4":
                                content = "门锁冻结<钥匙开锁>";
                                body = "钥匙开锁";
                                break;
                            case "5":
                                content = "门锁冻结<遥控开锁>";
                                body = "遥控开锁";
                                break;
                            case "6":
                                content = "门锁冻结<蓝牙开锁>";
                                body = "蓝牙开锁";
                                break;
                            case "7":
                                content = "门锁冻结<APP远程开锁>";
                                body = "App远程开锁";
                                break;
                            default:
                                break;
                        }
                        break;
                    case "14":
                        // Alarm record: field 2 selects the alarm kind; as with command 13, an
                        // unknown kind keeps only the title and icon.
                        title = "非法操作";
                        iconType = 8;
                        String way14 = value.split(",")[2];
                        switch (way14) {
                            case "0":
                                content = "非法操作<门锁被拆>";
                                body = "门锁被拆";
                                break;
                            case "1":
                                content = "非法操作<未知原因开门>";
                                body = "未知原因开门";
                                break;
                            case "2":
                                content = "非法操作<锁芯报警>";
                                body = "锁芯报警";
                                break;
                            case "3":
                                content = "非法操作<其它报警>";
                                body = "其它报警";
                                break;
                            default:
                                break;
                        }
                        break;
                    case "8":
                        // Add-key record: field 1 is the key number and field 2 its type, so
                        // "8,3,2" gives title 增加钥匙<3>, content 增加-密码<3>, body 密码 and icon 9.
                        String keyId = value.split(",")[1];
                        title = "增加钥匙<" + keyId + ">";
                        iconType = 9;
                        String keyType = value.split(",")[2];
                        switch (keyType) {
                            case "0":
                                content = "增加-未知类型<" + keyId + ">";
                                body = "未知类型";
                                break;
                            case "1":
                                content = "增加-指纹<" + keyId + ">";
                                body = "指纹";
                                break;
                            case "2":
                                content = "增加-密码<" + keyId + ">";
                                body = "密码";
                                break;
                            case "3":
                                content = "增加-卡<" + keyId + ">";
                                body = "卡";
                                break;
                            case "4":
                                content = "增加-钥匙<" + keyId + ">";
                                body = "钥匙";
                                break;
                            case "5":
                                content = "增加-遥控<" + keyId + ">";
                                body = "遥控";
                                break;
                            case "6":
                                content = "增加-蓝牙<" + keyId + ">";
                                body = "蓝牙";
                                break;
                            default:
                                break;
                        }
                        break;
                    case "15":
                        // keyId and keyType were declared in case "8"; a switch body is one scope,
                        // so this case assigns them without redeclaring and reads the same layout
                        // as adding.
                        keyId = value.split(",")[1];
                        title = "删除钥匙<" + keyId + ">";
                        iconType = 9;
                        keyType = value.split(",")[2];
                        switch (keyType) {
                            case "0":
                                content = "删除-未知类型<" + keyId + ">";
                                body = "未知类型";
                                break;
                            case "1":
                                content = "删除-指纹<" + keyId + ">";
                                body = "指纹";
                                break;
                            case "2":
                                content = "删除-密码<" + keyId + ">";
                                body = "密码";
                                break;
                            case "3":
                                content = "删除-卡<" + keyId + ">";
                                body = "卡";
                                break;
                            case "4":
                                content = "删除-钥匙<" + keyId + ">";
                                body = "钥匙";
                                break;
                            case "5":
                                content = "删除-遥控<" + keyId + ">";
                                body = "遥控";
                                break;
                            case "6":
                                content = "删除-蓝牙<" + keyId + ">";
                                body = "蓝牙";
                                break;
                            default:
                                break;
                        }
                        break;
                    case "24":
                        iconType = 9;
                        // Clear record: field 2 selects which kind of non-administrator key was
                        // cleared; title and content get the same text and body stays empty.
                        String userType = value.split(",")[2];
                        switch (userType) {
                            case "0":
                                title = "清空非管理员未知类型";
                                content = "清空非管理员未知类型";
                                break;
                            case "1":
                                title = "清空非管理员指纹";
                                content = "清空非管理员指纹";
                                break;
                            case "2":
                                title = "清空非管理员密码";
                                content = "清空非管理员密码";
                                break;
                            case "3":
                                title = "清空非管理员卡";
                                content = "清空非管理员卡";
                                break;
                            case "4":
                                title = "清空非管理员钥匙";
                                content = "清空非管理员钥匙";
                                break;
                            case "5":
                                title = "清空非管理员遥控";
                                content = "清空非管理员遥控";
                                break;
                            case "6":
                                title = "清空非管理员蓝牙";
                                content = "清空非管理员蓝牙";
                                break;
                            default:
                                break;
                        }
                        break;
                    case "33":
                        // Low battery reads no fields beyond the command.
                        iconType = 9;
                        title = "电池电量不足";
                        content = "电池电量不足";
                        break;
                    default:
                        break;
                }
                // Every record produces one log in input order; no sorting is done here, unlike
                // the Bluetooth log parser.
                GatewayDeviceLog operationLog = new GatewayDeviceLog();
                operationLog.setCmd(cmd);
                operationLog.setTime(QualariaUtils.stringToDate(timestamp));
                operationLog.setUuid(uuid);
                operationLog.setContent(content);
                operationLog.setTitle(title);
                operationLog.setBody(body);
                operationLog.setIconType(iconType);
                operationLogs.add(operationLog);
            }
        }
        return operationLogs;
    }

    /**
     * Builds display entries for Bluetooth lock records, then reorders them by time; a null array
     * returns null. Each value is a comma list with the type at 0, key number at 2, key type at 3,
     * key name at 4 and the time string at 5; field 1 is not read.
     */
    public static List<BluetoothDeviceLog> parseJSONArrayToBluetoothDeviceLogs(JSONArray resultJSONArray) {
        List<BluetoothDeviceLog> operationLogs = null;
        if (resultJSONArray != null) {
            operationLogs = new ArrayList<>();
            for (int i = 0; i < resultJSONArray.size(); i++) {
                JSONObject jsonObject = resultJSONArray.getJSONObject(i);
                // A record with fewer than six fields raises ArrayIndexOutOfBoundsException,
                // caught below so only that record is skipped; a non-numeric type or key-type
                // field throws NumberFormatException, which is not caught and leaves the method.
                try {
                    String uuid = jsonObject.getString("uuid");
                    String value = jsonObject.getString("value");
                    String[] datas = value.split(",");
                    int logType = Integer.parseInt(datas[0]);
                    String keyId = datas[2];
                    int keyType = Integer.parseInt(datas[3]);
                    String keyName = datas[4];
                    // Because split drops trailing empty strings, the time field must be
                    // non-empty, or the record counts as too short and is skipped.
                    String timestamp = datas[5];
                    StringBuilder content = new StringBuilder();
                    String title = "";

                    switch (logType) {
                        case 2:
                            // Unlock: the name prefix is added only when the name is non-empty,
                            // and the number is left out for key type 9. With fields 0 to 4 of
                            // 2,0,3,1,Tom the content is Tom-编号「3」 and the title 指纹开锁.
                            if (keyName != null && !keyName.equalsIgnoreCase("")) {
                                content.append(keyName + "-");
                            }
                            if (keyId != null && keyType != 9) {
                                content.append("编号「" + keyId + "」");
                            }
                            switch (keyType) {
                                case 1:
                                    title = "指纹开锁";
                                    break;
                                case 2:
                                    title = "密码开锁";
                                    break;
                                case 3:
                                    title = "感应卡开锁";
                                    break;
                                case 4:
                                    title = "钥匙开锁";
                                    break;
                                case 5:
                                    title = "遥控开锁";
                                    break;
                                case 6:
                                    title = "蓝牙开锁";
                                    break;
                                case 8:
                                    title = "人脸开锁";
                                    break;
                                case 9:
                                    title = "临时密码开锁";
                                    break;
                                default:
                                    title = "开锁";
                                    break;
                            }
                            break;
                        case 8:
                            // Add: the number is always shown; an unrecognised key type leaves the
                            // title empty and appends 添加 to the content instead.
                            if (keyName != null && !keyName.equalsIgnoreCase("")) {
                                content.append(keyName + "-");
                            }
                            content.append("编号「" + keyId + "」");
                            switch (keyType) {
                                case 1:
                                    title = "添加指纹";
                                    break;
                                case 2:
                                    title = "添加密码";
                                    break;
                                case 3:
                                    title = "添加感应卡";
                                    break;
                                case 4:
                                    title = "添加钥匙";
                                    break;
                                case 5:
                                    title = "添加遥控";
                                    break;
                                case 6:
                                    title = "添加蓝牙";
                                    break;
                                case 8:
                                    title = "添加人脸";
                                    break;
                                default:
                                    content.append("添加");
                                    break;
                            }
                            break;
                        case 13:
                            // Freeze: known key types set only the title and leave content empty;
                            // any other type sets content 门锁开锁 with no title.
                            switch (keyType) {
                                case 1:
                                    title = "指纹冻结";
                                    break;
                                case 2:
                                    title = "密码冻结";
                                    break;
                                case 3:
                                    title = "感应卡冻结";
                                    break;
                                case 4:
                                    title = "钥匙冻结";
                                    break;
                                case 5:
                                    title = "遥控冻结";
                                    break;
                                case 6:
                                    title = "蓝牙冻结";
                                    break;
                                case 8:
                                    title = "人脸冻结";
                                    break;
                                default:
                                    content.append("门锁开锁");
                                    break;
                            }
                            break;
                        case 14:
                            // Tamper alarm has a fixed title and no content.
                            title = "防撬报警";
                            break;
                        case 15:
                            // Delete mirrors the add case, with 删除 appended to the content for
                            // unrecognised key types.
                            if (keyName != null && !keyName.equalsIgnoreCase("")) {
                                content.append(keyName + "-");
                            }
                            content.append("编号「" + keyId + "」");
                            switch (keyType) {
                                case 1:
                                    title = "删除指纹";
                                    break;
                                case 2:
                                    title = "删除密码";
                                    break;
                                case 3:
                                    title = "删除感应卡";
                                    break;
                                case 4:
                                    title = "删除钥匙";
                                    break;
                                case 5:
                                    title = "删除遥控";
                                    break;
                                case 6:
                                    title = "删除蓝牙";
                                    break;
                                case 8:
                                    title = "删除人脸";
                                    break;
                                default:
                                    content.append("删除");
                                    break;
                            }
                            break;
                        default:
                            // Other types are still logged, with empty title and content.
                            break;
                    }

                    BluetoothDeviceLog operationLog = new BluetoothDeviceLog();
                    operationLog.setLogType(logType);
                    // The time comes from field 5 of value rather than from a when field on the
                    // record.
                    operationLog.setTime(QualariaUtils.stringToDate(timestamp));
                    operationLog.setUuid(uuid);
                    operationLog.setContent(content.toString());
                    operationLog.setKeyType(keyType);
                    operationLog.setTitle(title);
                    operationLogs.add(operationLog);
                } catch (ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
            // 按时间从新到旧排序
            for (int i = 0; i < operationLogs.size(); i++) {
                // The in-place exchange passes compare entry i with each j up to the
                // second-to-last index and swap them when i's time converts to the larger stamp,
                // calling dateToStamp twice per comparison, so the cost grows with the square of
                // the list size.
                for (int j = 0; j < operationLogs.size() - 1; j++) {
                    try {
                        if (QualariaUtils.dateToStamp(operationLogs.get(i).getTime()) > QualariaUtils.dateToStamp(operationLogs.get(j).getTime())) {
                            BluetoothDeviceLog temp = operationLogs.get(i);
                            operationLogs.set(i, operationLogs.get(j));
                            operationLogs.set(j, temp);
                        }
                    } catch (ParseException e) {
                        // A pair whose time cannot be converted is left unswapped and the passes
                        // continue with the next pair.
                        e.printStackTrace();
                    }
                }
            }
        }
        // The same list that was filled above is returned after reordering, or null when the input
        // was null.
        return operationLogs;
    }
}
