/*
 * Holds an item's plain fields plus an attachment supplied as raw JSON. The constructor stores the
 * fields and then parses rawJson into at most one typed attachment (audio, image or Giphy),
 * setting the matching flag. Callers check isAudio, isImage or isGiphy before reading audio, image
 * or giphy, which stay null otherwise.
 */
package com.torverex.fantamaster;

import org.json.JSONArray;
import org.json.JSONObject;

public class MediaAttachment {
    public String id;
    public boolean enabled;
    public String url;
    public String text;
    public String source;
    /**
     * Expected to be a JSON array of attachment objects; only its first element is read.
     */
    public String rawJson;
    public AudioAttachment audio;
    public boolean isAudio;
    public ImageAttachment image;
    public boolean isImage;
    public GiphyAttachment giphy;
    public boolean isGiphy;

    /**
     * These are inner (non-static) classes, so each instance needs an enclosing MediaAttachment,
     * as in parseAttachment.
     */
    public class AttachmentBase {
        public String type;
        public String url;
        public String format;
    }

    public class AudioAttachment extends AttachmentBase {
        public int duration;

        public AudioAttachment(String type, String url, String format, int duration) {
            this.type = type;
            this.url = url;
            this.format = format;
            this.duration = duration;
        }
    }

    public class ImageAttachment extends AttachmentBase {
        public int width;
        public int height;

        public ImageAttachment(String type, String url, String format, int width, int height) {
            this.type = type;
            this.url = url;
            this.format = format;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Does not extend AttachmentBase and carries only an id, with no url or format.
     */
    public class GiphyAttachment {
        public String id;

        public GiphyAttachment(String id) {
            this.id = id;
        }
    }

    public MediaAttachment(String id, boolean enabled, String url, String text, String source, String rawJson) {
        this.id = id;
        this.enabled = enabled;
        this.url = url;
        this.text = text;
        this.source = source;
        this.rawJson = rawJson;
        // Runs last so that rawJson is already assigned when it is parsed.
        this.parseAttachment();
    }

    private void parseAttachment() {
        // Null, empty, malformed or unknown-type JSON, or a missing field, leaves all flags false.
        if (rawJson == null || rawJson.isEmpty()) return;
        try {
            JSONArray array = new JSONArray(rawJson);
            if (array.length() <= 0) return;
            // only the first attachment is used
            JSONObject attachment = array.getJSONObject(0);
            // A missing type throws; the exception is swallowed by the catch and no attachment is
            // set.
            String type = attachment.getString("type");
            if ("audio".equals(type)) {
                // Every field is read before the object is assigned, so a missing url, format or
                // duration leaves audio null and isAudio false.
                audio = new AudioAttachment(
                        attachment.getString("type"),
                        attachment.getString("url"),
                        attachment.getString("format"),
                        attachment.getInt("duration")
                );
                isAudio = true;
            }
            else if ("image".equals(type)) {
                // A missing width or height likewise leaves image null and isImage false.
                image = new ImageAttachment(
                        attachment.getString("type"),
                        attachment.getString("url"),
                        attachment.getString("format"),
                        attachment.getInt("width"),
                        attachment.getInt("height")
                );
                isImage = true;
            }
            else if ("giphy_gif".equals(type)) {
                // A Giphy attachment needs only an id that is present and not JSON null; otherwise
                // isGiphy stays false.
                if (attachment.has("id") && !attachment.isNull("id")) {
                    isGiphy = true;
                    giphy = new GiphyAttachment(attachment.getString("id"));
                }
            }
        }
        catch (Exception ignored) { }
    }

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getText() {
        return text;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
