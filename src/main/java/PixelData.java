/*
 * Loads an indexed image from a resource. Three big-endian shorts give the width, the height and
 * the palette length in bytes, followed by the palette bytes and width times height pixel bytes.
 * findPaletteIndex stores the first matching RGB triplet's number in matchIndex; with no match,
 * the old value stays.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public class PixelData {

    private String resourceName;
    public int width, height, paletteSize, pixelCount;
    public byte[] palette; // RGB triplets
    public byte[] pixels;
    private int matchIndex = -1;
    
    public PixelData(String resourceName) {
        this.resourceName = resourceName;
        try {
            // The lookup goes through String's class, so only an absolute name starting with a
            // slash resolves as a plain resource path.
            InputStream reader = resourceName.getClass().getResourceAsStream(resourceName);
            DataInputStream in = new DataInputStream(reader);
            width = in.readShort();
            height = in.readShort();
            paletteSize = in.readShort();
            pixelCount = width*height;
            palette = new byte[paletteSize];
            pixels = new byte[pixelCount];
            in.readFully(palette, 0, paletteSize);
            in.readFully(pixels, 0, pixelCount);
            in.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public void findPaletteIndex(byte r, byte g, byte b) {
        for(int i=0; i<paletteSize; i+=3) {
            if(palette[i] == r) {
                if(palette[i+1] == g) {
                    if(palette[i+2] == b) {
                matchIndex = i/3;
                break;
                    }
                }
            }
        }
    }
}
