/*
 * Gives the Gson shape of the counter record: an identity key, several string fields, a numeric
 * total and limit, and a list of sessions, each holding a count and a list of named, typed
 * elements. @SerializedName fixes the JSON keys; for the three total-data entries they differ from
 * the field names by capital letters. Element and Session are inner classes, so instances are
 * created through an enclosing model, as in model.new Session(). Every field is plain mutable
 * state with a getter and setter, and nothing is validated.
 */
package com.midedex.smvCounter.smvModel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SmvDataModel {
    /**
     * Ordered list of sessions; CounterStorage treats the last entry as the current one, so the
     * list is expected to be non-empty.
     */
    @SerializedName("sessions")
    @Expose
    private List<Session> sessions = null;
    @SerializedName("identity_key")
    @Expose
    private String identity_key;
    @SerializedName("content_video")
    @Expose
    private String content_video;
    @SerializedName("content_tv")
    @Expose
    private String content_tv;
    @SerializedName("content_radio")
    @Expose
    private String content_radio;
    /**
     * The JSON key is video_Total_Data with capitals; renaming it changes the stored format, and
     * existing files would no longer fill this field.
     */
    @SerializedName("video_Total_Data")
    @Expose
    private String video_total_data;
    @SerializedName("radio_Total_Data")
    @Expose
    private String radio_total_data;
    @SerializedName("image_Total_Data")
    @Expose
    private String image_total_data;
    /**
     * This top-level session_data is a String, unlike the Long count of the same JSON name inside
     * each Session; clearData blanks it to an empty string.
     */
    @SerializedName("session_data")
    @Expose
    private String session_data;
    /**
     * Boxed Long total; CounterStorage.update treats 0 as a record that must be re-initialized.
     */
    @SerializedName("total_data")
    @Expose
    private Long total_data;
    /**
     * Limit value; createModel starts it at 20000000 and clearData leaves it unchanged.
     */
    @SerializedName("limit_data")
    @Expose
    private Long limit_data;

    /**
     * Stores every argument as given, including the sessions list reference itself, with no checks
     * for null or empty values.
     */
    public SmvDataModel(String identity_key, String content_video, String content_tv, String content_radio,
                           String video_total_data, String radio_total_data, String image_total_data, String session_data,
                           Long total_data, Long limit_data, List<Session> sessions) {
        super();
        this.identity_key = identity_key;
        this.content_video = content_video;
        this.content_tv = content_tv;
        this.content_radio = content_radio;
        this.video_total_data = video_total_data;
        this.radio_total_data = radio_total_data;
        this.image_total_data = image_total_data;
        this.session_data = session_data;
        this.total_data = total_data;
        this.limit_data = limit_data;
        this.sessions = sessions;
    }

    public String getContent_radio() {
        return content_radio;
    }
    public String getContent_tv() {
        return content_tv;
    }
    public String getContent_video() {
        return content_video;
    }
    public String getIdentity_key() {
        return identity_key;
    }
    public String getImage_total_data() {
        return image_total_data;
    }
    public Long getLimit_data() {
        return limit_data;
    }
    public String getRadio_total_data() {
        return radio_total_data;
    }
    public String getSession_data() {
        return session_data;
    }
    public List<Session> getSessions() {
        return sessions;
    }
    public Long getTotal_data() {
        return total_data;
    }
    public String getVideo_total_data() {
        return video_total_data;
    }
    public void setContent_radio(String content_radio) {
        this.content_radio = content_radio;
    }
    public void setContent_tv(String content_tv) {
        this.content_tv = content_tv;
    }
    public void setContent_video(String content_video) {
        this.content_video = content_video;
    }
    public void setIdentity_key(String identityKey) {
        this.identity_key = identityKey;
    }
    public void setImage_total_data(String image_total_data) {
        this.image_total_data = image_total_data;
    }
    public void setLimit_data(Long limit_data) {
        this.limit_data = limit_data;
    }
    public void setRadio_total_data(String radio_total_data) {
        this.radio_total_data = radio_total_data;
    }
    public void setSession_data(String session_data) {
        this.session_data = session_data;
    }
    public void setSessions(List<Session> sessions) {
        this.sessions = sessions;
    }
    public void setTotal_data(Long total_data) {
        this.total_data = total_data;
    }
    public void setVideo_total_data(String video_total_data) {
        this.video_total_data = video_total_data;
    }

    /**
     * Named, typed count recorded inside a session. Being a non-static inner class, it is built
     * only from a model instance, as in model.new Element(name, type, data).
     */
    public class Element {
        @SerializedName("name")
        @Expose
        private String name;
        @SerializedName("type")
        @Expose
        private String type;
        /**
         * Boxed Long, so it can be null, and unboxing a null value would throw.
         */
        @SerializedName("data")
        @Expose
        private Long data;

        public Element(String name, String type, Long data) {
            super();
            this.name = name;
            this.type = type;
            this.data = data;
        }

        public Long getData() {
            return data;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public void setData(Long data) {
            this.data = data;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setType(String type) {
            this.type = type;
        }
    }

    /**
     * One counting period: a Long count plus the elements recorded during it. createModel and
     * clearData each start a new Session with count 0 and an empty element list.
     */
    public class Session {
        @SerializedName("session_data")
        @Expose
        private Long session_data;
        @SerializedName("elements")
        @Expose
        private List<Element> elements = null;

        public List<Element> getElements() {
            return elements;
        }
        public Long getSession_data() {
            return session_data;
        }
        public void setElements(List<Element> elements) {
            this.elements = elements;
        }
        public void setSession_data(Long session_data) {
            this.session_data = session_data;
        }
    }
}
