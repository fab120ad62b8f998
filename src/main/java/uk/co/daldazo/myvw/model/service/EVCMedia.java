/*
 * Stores one media record, a video id plus thumbnail, video and image URLs, as an ORMLite row.
 * encrypt and decrypt rewrite the three URL fields in place through the shared CipherUtils
 * instance. videoId is the key and stays plain text. Nothing records whether the URL fields
 * currently hold encrypted or plain values.
 */
package uk.co.daldazo.myvw.model.service;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import uk.co.daldazo.myvw.crypto.CipherUtils;
import uk.co.daldazo.myvw.model.VWEncryptor;

@DatabaseTable
public class EVCMedia implements VWEncryptor {
    /**
     * id = true makes videoId a caller-supplied primary key, unlike the generated _id in the other
     * entities, and it is left out of encrypt and decrypt.
     */
    @DatabaseField(id = true)
    private String videoId;
    @DatabaseField
    private String thumbnailUrl;
    @DatabaseField
    private String videoUrl;
    @DatabaseField
    private String imageUrl;

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Replaces each URL with CipherUtils output. A second encrypt without a decrypt in between
     * transforms the already encrypted text again.
     */
    @Override
    public void encrypt() {
        CipherUtils cipherUtils = CipherUtils.getInstance();

        setThumbnailUrl(cipherUtils.encrypt(getThumbnailUrl()));
        setVideoUrl(cipherUtils.encrypt(getVideoUrl()));
        setImageUrl(cipherUtils.encrypt(getImageUrl()));
    }

    /**
     * Reverses encrypt for the same three fields, leaving videoId untouched.
     */
    @Override
    public void decrypt() {
        CipherUtils cipherUtils = CipherUtils.getInstance();

        setThumbnailUrl(cipherUtils.decrypt(getThumbnailUrl()));
        setVideoUrl(cipherUtils.decrypt(getVideoUrl()));
        setImageUrl(cipherUtils.decrypt(getImageUrl()));
    }
}
