/*
 * Keeps two static image tables, one keyed by resource path for images loaded from the application
 * archive and one keyed by numeric id for images decoded from byte arrays. Only the id table is
 * ever cleared.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Caches images for quick retrieval.
 */
public final class ImageCache
{
    private ImageCache() {}
    private static final Hashtable imagesByPath = new Hashtable();
    private static final Hashtable imagesById = new Hashtable();

    public static Image loadImage(String path)
    {
        Image image = (Image) imagesByPath.get(path);
        if (image == null)
        {
            try
            {
                image = Image.createImage(path);
                imagesByPath.put(path, image);
            }
            catch (IOException e)
            {
            	// A missing image is not stored, so each later call retries the load and the
            	// caller gets null.
            	System.out.println("Did not find image: " + path);
            }
        }
        return image;
    }
    
    public static Image getCached(int id)
    {
        String key = Integer.toString(id);
        return (Image) imagesById.get(key);
    }
    
    public static Image cacheImage(int id, byte[] data)
    {
        // Decoding happens before put, so bad data throws without touching the table; an existing
        // entry with the same id is replaced.
        String key = Integer.toString(id);
        Image image = Image.createImage(data, 0, data.length);
        imagesById.put(key, image);
        return image;
    }
    
    public static void clearCache()
    {
        imagesById.clear();
    }

}
