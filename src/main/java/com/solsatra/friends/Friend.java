/*
 * Holds one contact's names, id, status, selection flag, score and achievements, and lazily loads
 * a profile photo through the type 1 backend, decoding it at that backend's photo size and caching
 * it for later calls.
 */
package com.solsatra.friends;

import java.io.InputStream;
import java.net.URL;

import javax.microedition.lcdui.PlatformImage;

public class Friend {
	public String		name		= "";
	public String		firstName	= "";
	public String		lastName	= "";
	public String		nickname	= "";
	public String		id			= "";
	public String		status		= "";

	private PlatformImage	photo		= null;
	public boolean		selected	= false;
	public int			score		= 0;
	public android.support.a.Utils[]	achievements= null;
	URL photoUrl = null;

	/**
	 * Any type but 1 gives null. A null stream or a thrown exception reports the id as failed;
	 * after an exception null is returned and nothing is cached, so the next call tries again.
	 */
	public PlatformImage loadPhoto() {
		int type = SocialBridge.getType();

		try {
			PlatformImage profile = null;
			if (type == 1) {

				// the photo is loaded once and cached afterwards
				if ((photo == null) && (id != null) && (id.length() > 0)) {

					InputStream is = FacebookSocial.openPhotoStream(id);
					if (is != null) {
						try {
							profile = PlatformImage.decodeScaled(is, FacebookSocial.photoWidth, FacebookSocial.photoHeight);
							photo = profile;
						} finally {
							// Closing in finally releases the stream even when decoding throws.
							is.close();
						}

					} else
						FacebookSocial.onPhotoLoadFailed(id);
				}

				return photo;
			}
		} catch (Exception e) {
			FacebookSocial.onPhotoLoadFailed(id);
		}

		return null;
	}
	
	public final String getFirstName()
    {
        return firstName;
    }

    public final String getId()
    {
        return id;
    }

    public final String getLastName()
    {
        return lastName;
    }

    public final String getName()
    {
        return name;
    }

    public final void setId(String id1)
    {
        id = id1;
    }

}
