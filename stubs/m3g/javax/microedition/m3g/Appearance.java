// Plain stand-in for the JSR 184 (M3G) API: no registry serves it, so this
// holds only what src/main/java calls, written from those callers.
package javax.microedition.m3g;

public class Appearance extends Object3D {

    CompositingMode compositingMode;
    PolygonMode polygonMode;
    Fog fog;
    /**
     * Fixed at two here; in M3G, the number of units depends on the implementation.
     */
    Texture2D[] textures = new Texture2D[2]; // two texture units

    public void setCompositingMode(CompositingMode compositingMode) {
        this.compositingMode = compositingMode;
    }

    public CompositingMode getCompositingMode() {
        return compositingMode;
    }

    public void setPolygonMode(PolygonMode polygonMode) {
        this.polygonMode = polygonMode;
    }

    public PolygonMode getPolygonMode() {
        return polygonMode;
    }

    public void setFog(Fog fog) {
        this.fog = fog;
    }

    public Fog getFog() {
        return fog;
    }

    public void setTexture(int index, Texture2D texture) {
        textures[index] = texture;
    }

    public Texture2D getTexture(int index) {
        return textures[index];
    }

    public Object3D duplicate() {
        Appearance copy = (Appearance) super.duplicate();
        copy.textures = textures.clone();
        return copy;
    }
}
