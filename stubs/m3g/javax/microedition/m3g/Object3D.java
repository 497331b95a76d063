// Plain stand-in for the JSR 184 (M3G) API: no registry serves it, so this
// holds only what src/main/java calls, written from those callers.
package javax.microedition.m3g;

public abstract class Object3D implements Cloneable {

    int userID;

    public Object3D duplicate() {
        try {
            return (Object3D) clone();
        } catch (CloneNotSupportedException e) {
            throw new Error(e.toString());
        }
    }

    /**
     * Unlike M3G, referenced objects are not searched.
     */
    public Object3D find(int userID) {
        return this.userID == userID ? this : null;
    }

    public int getUserID() {
        return userID;
    }

    // No animation tracks are ever attached, so the result is valid forever
    public int animate(int time) {
        return Integer.MAX_VALUE;
    }

    public AnimationTrack getAnimationTrack(int index) {
        throw new IndexOutOfBoundsException("no animation tracks");
    }

    public int getAnimationTrackCount() {
        return 0;
    }
}
