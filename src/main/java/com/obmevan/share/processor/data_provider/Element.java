/*
 * Converts the program's data and form elements to and from JSON. Each kind's toJson adds its own
 * "value" (plus "mode" for lists and "format" for text) to the base object holding kind, id and
 * name. Factory.from switches on "kind" to rebuild the matching subclass, recursing into groups,
 * containers and lists, and then restores the id and name. Serializer.Default does the same for a
 * whole map, writing one JSON object under the map's keys and reading it back into an ElementMap.
 * Failures in either direction are logged and returned as absent rather than thrown.
 */
package com.obmevan.share.processor.data_provider;

import com.obmevan.share.processor.data_provider.elements.AudioFormat;
import com.obmevan.share.processor.data_provider.elements.Group;
import com.obmevan.share.processor.data_provider.elements.Metadata;
import com.obmevan.share.processor.data_provider.elements.Primitive;
import com.obmevan.share.processor.data_provider.elements.Raw;
import com.obmevan.share.processor.data_provider.elements.VideoFrame;
import com.obmevan.share.processor.data_provider.forms.ElementContainer;
import com.obmevan.share.processor.data_provider.forms.ElementList;
import com.obmevan.share.processor.data_provider.forms.TextElement;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A piece of data or of a form, with an id and a display name. As JSON an element is
 * {"kind": TYPE, "id": ..., "name": ..., "value": ...}; the value's form depends on the kind.
 */
public abstract class Element {
    private static final Logger LOGGER = Logger.getLogger(Element.class.getName());

    /**
     * These constant names are written as "kind" and read back with valueOf, so renaming one makes
     * stored JSON that uses the old name unreadable.
     */
    public enum TYPE { AUDIO_FORMAT, VIDEO_FRAME, GROUP, METADATA, PRIMITIVE, RAW, CONTAINER, LIST, TEXT }

    /**
     * Both start as empty strings; Factory sets them from optString, which also gives "" when a
     * key is missing.
     */
    private String _id = "";
    private String _name = "";

    public abstract TYPE getType();

    public String getID() { return _id; }
    public void setID(String $id) { _id = $id; }
    public String getName() { return _name; }
    public void setName(String $name) { _name = $name; }

    /** The element as JSON; kinds add their value (and what else they keep) to this. */
    public JSONObject toJson() {
        // The kind is written with name() so that Factory's TYPE.valueOf can map it back;
        // subclasses call this and then put their "value".
        return new JSONObject().put("kind", getType().name()).put("id", _id).put("name", _name);
    }

    /** Writes and reads maps of keys to elements as JSON objects of "application/json" mime type. */
    public interface Serializer {
        Optional<StringMimeType> mapToString(Map<String, Element> $map);
        /** @return an {@link ElementMap}, absent when the text is not such JSON. */
        Optional<Map<String, Element>> mapFromString(StringMimeType $text);

        class Default implements Serializer {
            /**
             * Each entry keeps its key; any RuntimeException from one toJson, such as a
             * NullPointerException for a null element, makes the whole result absent rather than
             * partial.
             */
            @Override public Optional<StringMimeType> mapToString(Map<String, Element> $map) {
                try {
                    JSONObject json = new JSONObject();
                    for (Map.Entry<String, Element> entry : $map.entrySet()) {
                        json.put(entry.getKey(), entry.getValue().toJson());
                    }
                    return Optional.of(new StringMimeType(json.toString(), StringMimeType.JSON));
                } catch (RuntimeException $ex) {
                    LOGGER.log(Level.WARNING, "Cannot write the elements as JSON.", $ex);
                    return Optional.absent();
                }
            }

            @Override public Optional<Map<String, Element>> mapFromString(StringMimeType $text) {
                // startsWith lets a mime type with parameters, such as "application/json;
                // charset=utf-8", pass, and isValid also requires content and a well-formed type.
                if ($text == null || !$text.isValid() || !$text.getMimeType().startsWith(StringMimeType.JSON)) {
                    return Optional.absent();
                }
                try {
                    JSONObject json = new JSONObject($text.getContent());
                    ElementMap map = new ElementMap();
                    // One unreadable entry throws out of this loop, so the whole map comes back
                    // absent.
                    for (String key : json.keySet()) {
                        map.put(key, Factory.from(json.getJSONObject(key)));
                    }
                    return Optional.<Map<String, Element>>of(map);
                } catch (RuntimeException $ex) {
                    LOGGER.log(Level.WARNING, "Cannot read elements from the JSON given.", $ex);
                    return Optional.absent();
                }
            }
        }
    }

    /** Reads elements back from their JSON. */
    public static final class Factory {
        private Factory() {}

        /** @return the element that the JSON text holds, absent when it holds none. */
        public static Optional<Element> from(StringMimeType $text) {
            if ($text == null || !$text.isValid() || !$text.getMimeType().startsWith(StringMimeType.JSON)) {
                return Optional.absent();
            }
            try {
                return Optional.of(from(new JSONObject($text.getContent())));
            } catch (RuntimeException $ex) {
                LOGGER.log(Level.WARNING, "Cannot read an element from the JSON given.", $ex);
                return Optional.absent();
            }
        }

        /** @throws RuntimeException (JSONException, IllegalArgumentException, ClassCastException) on bad JSON. */
        public static Element from(JSONObject $json) {
            // The name is read before the switch because the form kinds take it in their
            // constructors.
            String name = $json.optString("name");
            // A missing value arrives as null and makes most cases throw; PRIMITIVE instead gets
            // the text "null" and TEXT gets a null text.
            Object value = $json.opt("value");
            Element element;
            // An unknown kind throws IllegalArgumentException and a missing one throws
            // JSONException; the first overload turns both into absent.
            switch (TYPE.valueOf($json.getString("kind"))) {
                case AUDIO_FORMAT:
                    element = new AudioFormat(((JSONObject) value).getInt("sample_rate"), ((JSONObject) value).getInt("channels"));
                    break;
                case VIDEO_FRAME:
                    JSONObject frame = (JSONObject) value;
                    element = new VideoFrame(frame.getInt("width"), frame.getInt("height"), frame.getInt("fps"));
                    break;
                case GROUP:
                    // Members are rebuilt recursively and then copied into the group in array
                    // order.
                    element = Group.of(fromArray((JSONArray) value).toArray(new Element[0]));
                    break;
                case METADATA:
                    Metadata metadata = new Metadata();
                    for (String key : ((JSONObject) value).keySet()) {
                        // Values are stored as org.json returns them, so a nested object stays a
                        // JSONObject.
                        metadata.put(key, ((JSONObject) value).get(key));
                    }
                    element = metadata;
                    break;
                case PRIMITIVE:
                    // Only an Integer stays a number: 5 gives Primitive(5), while "5" or 5.5
                    // becomes the text "5" or "5.5".
                    element = value instanceof Integer ? new Primitive((Integer) value) : new Primitive(String.valueOf(value));
                    break;
                case RAW:
                    element = new Raw(new StringMimeType(((JSONObject) value).getString("content"), ((JSONObject) value).getString("mime_type")));
                    break;
                case CONTAINER:
                    // A container's value is a single nested element object, read recursively.
                    element = new ElementContainer(name, from((JSONObject) value));
                    break;
                case LIST:
                    // The list's "mode" sits beside "value" at the top level, not inside it.
                    ElementList<Element> list = new ElementList<Element>(name, ElementList.MODE.valueOf($json.getString("mode")));
                    for (Element item : fromArray((JSONArray) value)) {
                        list.add(item);
                    }
                    element = list;
                    break;
                // Every other constant has its own case, so only TEXT should reach this branch; a
                // new TYPE constant without a case would be read as text.
                default: // TEXT
                    element = new TextElement(name, (String) value, TextElement.FORMAT.valueOf($json.getString("format")));
                    break;
            }
            // Runs for every kind after construction; for the form kinds this sets the name again
            // to the same value.
            element.setID($json.optString("id"));
            element.setName(name);
            return element;
        }

        /**
         * Each item must be a JSON object; any other item throws and fails the whole enclosing
         * element.
         */
        private static List<Element> fromArray(JSONArray $array) {
            List<Element> elements = new ArrayList<Element>();
            for (int i = 0; i < $array.length(); i++) {
                elements.add(from($array.getJSONObject(i)));
            }
            return elements;
        }
    }
}
