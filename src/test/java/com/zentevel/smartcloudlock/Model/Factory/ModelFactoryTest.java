/*
 * Unit tests for ModelFactory, which turns cloud JSON into model objects and writes key lists back
 * into the compact text the cloud stores, with records joined by '+' and fields by ','. Each test
 * feeds a small hand-built input through a parse method and, where a write method exists, back
 * through it, checking field values, order, results on empty input and which malformed records
 * throw or are skipped. Private fields with no getter are read with readField.
 */
package com.zentevel.smartcloudlock.Model.Factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zentevel.smartcloudlock.Model.BluetoothDeviceKey;
import com.zentevel.smartcloudlock.Model.BluetoothDeviceLog;
import com.zentevel.smartcloudlock.Model.Gateway;
import com.zentevel.smartcloudlock.Model.GatewayDeviceKey;
import com.zentevel.smartcloudlock.Model.GatewayDeviceLog;
import com.zentevel.smartcloudlock.Model.QualariaBluetoothKey;
import com.zentevel.smartcloudlock.Model.QualariaFingerprintKey;
import com.zentevel.smartcloudlock.Model.QualariaKey;
import com.zentevel.smartcloudlock.Model.QualariaPasswordKey;
import com.zentevel.smartcloudlock.Model.QualariaRficKEY;
import com.zentevel.smartcloudlock.Model.QualariaUndefineKey;
import com.zentevel.smartcloudlock.Model.SubDevice;
import com.zentevel.smartcloudlock.Utils.QualariaUtils;

import org.junit.Test;

import java.util.List;

public class ModelFactoryTest {

    /**
     * Wraps a string as {"dataString": ...}, the shape the key parsers read.
     */
    private static JSONObject data(String dataString) {
        JSONObject o = new JSONObject();
        o.put("dataString", dataString);
        return o;
    }

    @Test
    public void gatewaysList() {
        List<Gateway> gateways = ModelFactory.parseJSONArrayToGateWays(JSON.parseArray(
                "[{uuid:'U1',displayName:'Lock',mac:'C8:FD:19:00:00:01',model:'M',nickName:'Home',onlineState:{value:'on'}}]"));
        assertEquals(1, gateways.size());
        Gateway g = gateways.get(0);
        assertEquals("U1", g.getUuid());
        assertEquals("Home", g.getNickName());
        assertEquals("C8:FD:19:00:00:01", g.getMac());
        assertEquals("on", g.getOnlineState());
        assertNull(g.getThumbnail());
    }

    @Test
    public void gatewayKeysWriteAndParse() {
        GatewayDeviceKey a = new GatewayDeviceKey();
        a.setId(1); a.setType(2); a.setUserType(0); a.setName("A");
        GatewayDeviceKey b = new GatewayDeviceKey();
        b.setId(3); b.setType(1); b.setUserType(0); b.setName("");
        String text = ModelFactory.parseGatewayDeviceKeysToJSONString(java.util.Arrays.asList(a, b));
        // An empty name still ends its record with a comma, so parsing it back keeps four fields
        // and an empty name.
        assertEquals("1,2,0,A+3,1,0,", text);
        List<GatewayDeviceKey> keys = ModelFactory.parseJSONObjectToGatewayDeviceKeys(data(text));
        assertEquals(2, keys.size());
        assertEquals("A", keys.get(0).getName());
        assertEquals(3, keys.get(1).getId());
        assertEquals("", keys.get(1).getName());
        // An empty string gives an empty list, not null.
        assertTrue(ModelFactory.parseJSONObjectToGatewayDeviceKeys(data("")).isEmpty());
    }

    @Test
    public void bluetoothDeviceKeysWriteAndParseSkipDuplicateIds() {
        List<BluetoothDeviceKey> keys = ModelFactory.parseJSONObjectToBluetoothDeviceKeys(
                data("1,1,1,Tom,0,2+2,2,0,Pin,0,0+1,3,0,Dup,0,0"));
        assertEquals(2, keys.size());
        assertEquals("Tom", keys.get(0).getName());
        // Finger is the sixth field of the record.
        assertEquals(2, keys.get(0).getFinger());
        // Writing back gives the two kept records in their original form and order.
        assertEquals("1,1,1,Tom,0,2+2,2,0,Pin,0,0", ModelFactory.parseBluetoothDeviceKeysToJSONString(keys));
        assertTrue(ModelFactory.parseJSONObjectToBluetoothDeviceKeys(data("")).isEmpty());
        try {
            // A four-field record throws instead of being skipped.
            ModelFactory.parseJSONObjectToBluetoothDeviceKeys(data("1,1,1,Tom"));
            fail("a record without hand and finger");
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
    }

    @Test
    public void qualariaKeysParseToTheirClassesAndWriteBack() {
        List<QualariaKey> keys = ModelFactory.parseJSONObjectToQualariaKeys(
                data("1,1,1,Finger,0,3+2,2,0,Pin+3,3,0,Card+5,6,0,Share+9,7,0,Odd"));
        assertTrue(keys.get(0) instanceof QualariaFingerprintKey);
        assertTrue(keys.get(1) instanceof QualariaPasswordKey);
        assertTrue(keys.get(2) instanceof QualariaRficKEY);
        assertTrue(keys.get(3) instanceof QualariaBluetoothKey);
        assertTrue(keys.get(4) instanceof QualariaUndefineKey);
        assertEquals(1, keys.get(0).getKeyProperty());
        assertEquals(6, keys.get(3).getKeyType());
        assertEquals("Odd", keys.get(4).getKeyName());
        assertEquals(9, keys.get(4).getKeyIndex());

        List<QualariaKey> back = ModelFactory.parseJSONObjectToQualariaKeys(
                data(ModelFactory.parseQualariaKeysToJSONString(keys.subList(0, 4))));
        assertEquals(4, back.size());
        for (int i = 0; i < 4; i++) {
            assertEquals(keys.get(i).getClass(), back.get(i).getClass());
            assertEquals(keys.get(i).getKeyName(), back.get(i).getKeyName());
            assertEquals(keys.get(i).getKeyIndex(), back.get(i).getKeyIndex());
        }
        assertTrue(ModelFactory.parseJSONObjectToQualariaKeys(data("")).isEmpty());
        // An empty list is written as an empty string.
        assertEquals("", ModelFactory.parseQualariaKeysToJSONString(back.subList(0, 0)));
    }

    @Test
    public void subDeviceTakesLastWholeEntry() {
        SubDevice subDevice = ModelFactory.parseJSONObjectToSubDevice(JSON.parseObject(
                "{SubDeviceList:{value:'AAAAAAAAAAAABBBBBBBBBBBBCCCCCC'},BatteryPercentage:{value:'77'},SubDeviceState:{value:1}}"));
        assertEquals("BBBBBBBBBBBB", readField(subDevice, "mac"));
        // The battery string "77" is read as the int 77.
        assertEquals(77, readField(subDevice, "battery"));
        assertEquals(1, readField(subDevice, "onlineState"));
        assertNull(ModelFactory.parseJSONObjectToSubDevice(new JSONObject()));
        // No SubDeviceList, or one shorter than 12 characters, gives null.
        assertNull(ModelFactory.parseJSONObjectToSubDevice(JSON.parseObject("{SubDeviceList:{value:'SHORT'}}")));
        SubDevice noBattery = ModelFactory.parseJSONObjectToSubDevice(JSON.parseObject("{SubDeviceList:{value:'AAAAAAAAAAAA'}}"));
        // With no BatteryPercentage the battery stays 0.
        assertEquals(0, readField(noBattery, "battery"));
    }

    @Test
    public void gatewayOperationLogs() {
        List<GatewayDeviceLog> logs = ModelFactory.parseJSONArrayToOperationLogs(JSON.parseArray(
                "[{uuid:'U',value:'2,0,5,1',when:'1700000000'},{uuid:'U',value:'99',when:'1700000000'},"
                        + "{uuid:'U',value:'15,4,2',when:'1700000000'}]"));
        // The third field is the key number shown in content and title.
        assertEquals("用户<5>-指纹开锁", readField(logs.get(0), "content"));
        assertEquals("钥匙<5>", readField(logs.get(0), "title"));
        assertEquals(1, readField(logs.get(0), "iconType"));
        assertEquals(QualariaUtils.stringToDate("1700000000"), readField(logs.get(0), "time"));
        // A one-field record is kept with only cmd set and empty content.
        assertEquals("99", readField(logs.get(1), "cmd"));
        assertEquals("", readField(logs.get(1), "content"));
        assertEquals("删除-密码<4>", readField(logs.get(2), "content"));
        // A null array gives null, not an empty list.
        assertNull(ModelFactory.parseJSONArrayToOperationLogs(null));
        try {
            // Unlike the Bluetooth log parser, a short record here throws and ends the whole
            // parse.
            ModelFactory.parseJSONArrayToOperationLogs(JSON.parseArray("[{uuid:'U',value:'2,0',when:'1'}]"));
            fail("a short record ends the parse");
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
    }

    @Test
    public void bluetoothDeviceLogsNewestFirstAndShortRecordsSkipped() {
        JSONArray array = JSON.parseArray("[{uuid:'U',value:'2,0,3,1,Tom,1700000000'},{uuid:'U',value:'2,0,3'},"
                + "{uuid:'U',value:'8,0,4,7,,1700000600'},{uuid:'U',value:'2,0,9,9,,1700000300'}]");
        List<BluetoothDeviceLog> logs = ModelFactory.parseJSONArrayToBluetoothDeviceLogs(array);
        // Results are sorted newest first: 1700000600, then 1700000300, then 1700000000.
        assertEquals(3, logs.size());
        assertEquals("编号「4」添加", logs.get(0).getContent());
        // With an empty name field the content keeps only the number part.
        assertEquals("", logs.get(0).getTitle());
        assertEquals("临时密码开锁", logs.get(1).getTitle());
        assertEquals("", logs.get(1).getContent());
        assertEquals("指纹开锁", logs.get(2).getTitle());
        assertEquals("Tom-编号「3」", logs.get(2).getContent());
        assertEquals(QualariaUtils.stringToDate("1700000000"), logs.get(2).getTime());
        assertNull(ModelFactory.parseJSONArrayToBluetoothDeviceLogs(null));
    }

    private static Object readField(Object target, String name) {
        try {
            // getDeclaredField looks only at the object's own class, not its superclasses.
            java.lang.reflect.Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            // Wraps a reflection failure in AssertionError, so a missing field fails the test.
            throw new AssertionError(e);
        }
    }
}
