/*
 * Turns a JSON device configuration into a DeviceConfig that holds a list of DeviceItem entries
 * and a list of per-type limits. parseDeviceConfig builds a Jackson streaming parser over the
 * string, steps onto the root object and hands it to readDeviceConfig. readDeviceConfig passes the
 * elements of the deviceLimits and deviceList arrays, one at a time, to readDeviceLimit and
 * readDevice. These read methods share one JsonParser: each starts with the parser on a
 * START_OBJECT and returns with it on the matching END_OBJECT, so the caller's next nextToken
 * moves on to the following element. Unknown fields go to skipChildren, which passes over a whole
 * nested object or array and does nothing for a scalar.
 */
package pl.prinodex.cpgo.parser;

import android.util.Pair;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DeviceConfigParser {

    /**
     * JSON field names matched by the switch statements below; matching is exact and
     * case-sensitive.
     */
    private static final String DEVICE_LIMITS = "deviceLimits";
    private static final String DEVICE_TYPES = "deviceTypes";
    private static final String LIMIT = "limit";
    private static final String DEVICE_LIST = "deviceList";

    private static final String ID = "id";
    private static final String TYPE = "type";
    private static final String VALUE = "value";
    private static final String NAME = "name";

    /**
     * Both lists start empty, so a document without deviceLimits or deviceList yields empty lists
     * rather than null.
     */
    public static class DeviceConfig {
        private List<DeviceItem> devices;
        private List<Pair<List<String>, Integer>> deviceLimits;

        public DeviceConfig() {
            devices = new ArrayList<>();
            deviceLimits = new ArrayList<>();
        }

        /**
         * Returns the stored list itself, so changes a caller makes to it show up in this config.
         */
        public List<Pair<List<String>, Integer>> getDeviceLimits() {
            return deviceLimits;
        }

        public void setDeviceLimits(List<Pair<List<String>, Integer>> deviceLimits) {
            this.deviceLimits = deviceLimits;
        }

        public List<DeviceItem> getDevices() {
            return devices;
        }

        public void setDevices(List<DeviceItem> devices) {
            this.devices = devices;
        }

        public void addDevice(DeviceItem deviceItem) {
            devices.add(deviceItem);
        }
        public void addDeviceLimit(Pair<List<String>, Integer> item) {
            deviceLimits.add(item);
        }
    }

    /**
     * Each field stays null when its JSON key is absent.
     */
    public static class DeviceItem {
        private String idType;
        private String idValue;
        private String name;

        public String getIdType() {
            return idType;
        }

        public void setIdType(String idType) {
            this.idType = idType;
        }

        public String getIdValue() {
            return idValue;
        }

        public void setIdValue(String idValue) {
            this.idValue = idValue;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    public static DeviceConfig parseDeviceConfig(String json) throws IOException {

        JsonFactory f = new JsonFactory();
        JsonParser jp = null;
        try {
            jp = f.createParser(json);
            jp.enable(JsonParser.Feature.AUTO_CLOSE_SOURCE);
            // points to the first token in the document
            jp.nextToken();
            return readDeviceConfig(jp);
        }
        finally {
            // The finally block also runs when readDeviceConfig throws, and the isClosed check
            // keeps an already closed parser from being closed twice.
            if (jp != null && !jp.isClosed())
                jp.close();
        }
    }

    /**
     * Expects the parser on the root START_OBJECT. Each loop turn lands on a FIELD_NAME, whose
     * name is read first; the extra nextToken then moves onto its value, or onto the opening token
     * of a nested object or array.
     */
    public static DeviceConfig readDeviceConfig(JsonParser jp) throws IOException
    {
        DeviceConfig result = new DeviceConfig();
        while (jp.nextToken() != JsonToken.END_OBJECT)
        {
            String fieldName = jp.getCurrentName();
            jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
            switch (fieldName)
            {
                case DEVICE_LIMITS:
                    // Inside the array each nextToken lands on an element's START_OBJECT, which is
                    // where readDeviceLimit expects to start; an empty array ends at once and adds
                    // nothing.
                    while (jp.nextToken() != JsonToken.END_ARRAY)
                    {
                        result.addDeviceLimit(readDeviceLimit(jp));
                    }
                    break;

                case DEVICE_LIST:
                    while (jp.nextToken() != JsonToken.END_ARRAY)
                    {
                        result.addDevice(readDevice(jp));
                    }
                    break;

                default: // ignore
                    jp.skipChildren();
            }
        }
        return result;
    }

    public static DeviceItem readDevice(JsonParser jp) throws IOException
    {
        DeviceItem device = new DeviceItem();
        while (jp.nextToken() != JsonToken.END_OBJECT)
        {
            String fieldName = jp.getCurrentName();
            jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
            switch (fieldName)
            {
                case ID:
                    // field names and values are both visited here; a value token reports its field's name
                    while (jp.nextToken() != JsonToken.END_OBJECT)
                    {
                        String id = jp.getCurrentName();
                        // Both the name token and the value token of type reach this switch; the
                        // value token comes second, so its setIdType call is the one that remains.
                        switch (id) {
                            case TYPE:
                                device.setIdType(jp.getValueAsString());
                                break;
                            case VALUE:
                                device.setIdValue(jp.getValueAsString());
                                break;
                            default:
                                jp.skipChildren();
                        }
                    }
                    break;
                case NAME:
                    device.setName(jp.getValueAsString());
                    break;
                default: // ignore
                    jp.skipChildren();
            }
        }
        return device;
    }

    public static Pair<List<String>, Integer> readDeviceLimit(JsonParser jp) throws IOException
    {
        List<String> deviceTypes = new ArrayList<>();
        // Stays 0 when the object has no limit field.
        Integer limit = 0;
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
            switch (fieldName) {
                case DEVICE_TYPES:
                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        deviceTypes.add(jp.getValueAsString());
                    }
                    break;
                case LIMIT:
                    // getValueAsInt also converts numeric text and gives 0 for text that is not a
                    // number, so "3" yields 3 and "x" yields 0.
                    limit = jp.getValueAsInt();
                    break;
                default:
                    jp.skipChildren();
            }
        }
        // Example: {"deviceTypes": ["phone", "tv"], "limit": 2} yields the pair (["phone", "tv"],
        // 2).
        return new Pair<>(deviceTypes, limit);
    }
}
