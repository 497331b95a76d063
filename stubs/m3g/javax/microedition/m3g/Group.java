// Plain stand-in for the JSR 184 (M3G) API: no registry serves it, so this
// holds only what src/main/java calls, written from those callers.
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {

    Vector children = new Vector();

    public int getChildCount() {
        return children.size();
    }

    public Node getChild(int index) {
        return (Node) children.elementAt(index);
    }

    public void addChild(Node child) {
        // No checks; M3G rejects null, World or already-parented children.
        children.addElement(child);
    }

    public void removeChild(Node child) {
        children.removeElement(child);
    }

    public Object3D find(int userID) {
        Object3D found = super.find(userID);
        for (int i = 0; found == null && i < children.size(); i++)
            found = getChild(i).find(userID);
        return found;
    }

    public Object3D duplicate() {
        Group copy = (Group) super.duplicate();
        copy.children = new Vector();
        for (int i = 0; i < children.size(); i++)
            copy.children.addElement(getChild(i).duplicate());
        return copy;
    }
}
