// Plain stand-in for the JSR 184 (M3G) API: no registry serves it, so this
// holds only what src/main/java calls, written from those callers.
package javax.microedition.m3g;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

// Reads the M3G file format (JSR 184 "File Format"): uncompressed sections only;
// builds World (22), Group (9) and Camera (5) objects and skips every other object
// by its length. Returns the root-level objects: those no other object references.
public class Loader {

    private static final byte[] IDENTIFIER = {
        (byte) 0xAB, 0x4A, 0x53, 0x52, 0x31, 0x38, 0x34, (byte) 0xBB, 0x0D, 0x0A, 0x1A, 0x0A };

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_CAMERA = 5;
    private static final int TYPE_GROUP = 9;
    private static final int TYPE_WORLD = 22;

    private final byte[] data;
    private int pos;
    // objects[i] is the object with index i; index 0 is null, the header and
    // skipped objects hold null too
    private final Vector objects = new Vector();
    private final Vector referenced = new Vector();

    private Loader(byte[] data, int offset) {
        this.data = data;
        this.pos = offset;
    }

    public static Object3D[] load(String name) throws IOException {
        InputStream in = Loader.class.getResourceAsStream(name);
        if (in == null)
            throw new IOException("resource not found: " + name);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
            return load(out.toByteArray(), 0);
        } finally {
            in.close();
        }
    }

    public static Object3D[] load(byte[] data, int offset) throws IOException {
        if (data == null)
            throw new NullPointerException("data");
        return new Loader(data, offset).readFile();
    }

    private Object3D[] readFile() throws IOException {
        for (int i = 0; i < IDENTIFIER.length; i++)
            if (pos >= data.length || data[pos++] != IDENTIFIER[i])
                throw new IOException("not an M3G file");

        objects.addElement(null); // index 0: the null reference
        referenced.addElement(Boolean.FALSE);
        while (pos < data.length)
            readSection();
        if (objects.size() < 2)
            throw new IOException("no header object");

        Vector roots = new Vector();
        for (int i = 0; i < objects.size(); i++)
            if (objects.elementAt(i) != null && referenced.elementAt(i) == Boolean.FALSE)
                roots.addElement(objects.elementAt(i));
        Object3D[] result = new Object3D[roots.size()];
        roots.copyInto(result);
        return result;
    }

    // Section: CompressionScheme Byte, TotalSectionLength UInt32,
    // UncompressedLength UInt32, Objects, Checksum UInt32 (Adler32 of all before it)
    private void readSection() throws IOException {
        int start = pos;
        int compression = readByte();
        int totalLength = readUInt32();
        int uncompressedLength = readUInt32();
        if (compression != 0)
            throw new IOException("compressed sections are not supported");
        int end = start + totalLength;
        if (totalLength < 13 || end > data.length || uncompressedLength != totalLength - 13)
            throw new IOException("bad section length");
        int checksumAt = end - 4;
        pos = checksumAt;
        if (readUInt32() != adler32(start, checksumAt - start))
            throw new IOException("section checksum mismatch");

        pos = start + 9;
        while (pos < checksumAt)
            readObject(checksumAt);
        if (pos != checksumAt)
            throw new IOException("objects overrun their section");
        pos = end;
    }

    // Object: ObjectType Byte, Length UInt32, Data
    private void readObject(int limit) throws IOException {
        int type = readByte();
        int length = readUInt32();
        int end = pos + length;
        if (length < 0 || end > limit)
            throw new IOException("bad object length");
        if (type == TYPE_HEADER && objects.size() != 1)
            throw new IOException("header object is not the first object");
        if (type != TYPE_HEADER && objects.size() == 1)
            throw new IOException("file does not start with a header object");

        Object3D object = null;
        if (type == TYPE_HEADER) {
            // Only version 1.0 passes, as in M3G, but the rest of the header is skipped and
            // external-reference objects are never resolved, which M3G does.
            if (readByte() != 1 || readByte() != 0)
                throw new IOException("unsupported M3G version");
        } else if (type == TYPE_WORLD) {
            World world = new World();
            readGroup(world);
            world.activeCamera = (Camera) readReference(Camera.class);
            // Background objects are never built here, so this reference is always null and a
            // World loads without its background, unlike M3G.
            world.background = (Background) readReference(Background.class);
            object = world;
        } else if (type == TYPE_GROUP) {
            Group group = new Group();
            readGroup(group);
            object = group;
        } else if (type == TYPE_CAMERA) {
            Camera camera = new Camera();
            readNode(camera);
            int projectionType = readByte();
            if (projectionType == Camera.GENERIC) {
                camera.projectionType = Camera.GENERIC;
                camera.projection.set(readMatrix());
            } else {
                float fovy = readFloat();
                float aspectRatio = readFloat();
                float near = readFloat();
                float far = readFloat();
                if (projectionType == Camera.PERSPECTIVE)
                    camera.setPerspective(fovy, aspectRatio, near, far);
                else if (projectionType == Camera.PARALLEL)
                    camera.setParallel(fovy, aspectRatio, near, far);
                else
                    throw new IOException("bad camera projection type " + projectionType);
            }
            object = camera;
        }

        if (object != null && pos != end)
            throw new IOException("object " + type + " length mismatch");
        pos = end; // the rest of the header and other object types are skipped
        objects.addElement(object);
        referenced.addElement(Boolean.FALSE);
    }

    // Object3D: userID UInt32, animationTracks ObjectIndex[], userParameters
    private void readObject3D(Object3D object) throws IOException {
        object.userID = readUInt32();
        int trackCount = readUInt32();
        for (int i = 0; i < trackCount; i++)
            readReference(AnimationTrack.class); // tracks are not loaded
        int parameterCount = readUInt32();
        // User parameters are skipped, where M3G keeps them in a Hashtable returned by
        // getUserObject.
        for (int i = 0; i < parameterCount; i++) {
            readUInt32(); // parameterID
            int valueLength = readUInt32();
            skip(valueLength);
        }
    }

    // Transformable: hasComponentTransform Boolean [translation Vector3D,
    // scale Vector3D, orientationAngle Float32, orientationAxis Vector3D],
    // hasGeneralTransform Boolean [transform Matrix]
    private void readTransformable(Node node) throws IOException {
        readObject3D(node);
        if (readBoolean()) {
            node.tx = readFloat();
            node.ty = readFloat();
            node.tz = readFloat();
            node.sx = readFloat();
            node.sy = readFloat();
            node.sz = readFloat();
            node.angle = readFloat();
            node.ax = readFloat();
            node.ay = readFloat();
            node.az = readFloat();
        }
        if (readBoolean())
            node.matrix.set(readMatrix());
    }

    // Node: enableRendering Boolean, enablePicking Boolean, alphaFactor Byte,
    // scope UInt32, hasAlignment Boolean [zTarget Byte, yTarget Byte,
    // zReference ObjectIndex, yReference ObjectIndex]
    private void readNode(Node node) throws IOException {
        readTransformable(node);
        // Rendering and picking flags, alpha factor, scope and alignment are read and dropped; M3G
        // sets them on the node.
        readBoolean();
        readBoolean();
        readByte();
        readUInt32();
        if (readBoolean()) {
            readByte();
            readByte();
            readReference(Node.class);
            readReference(Node.class);
        }
    }

    // Group: Node, children ObjectIndex[]
    private void readGroup(Group group) throws IOException {
        readNode(group);
        int childCount = readUInt32();
        for (int i = 0; i < childCount; i++) {
            // Children of types not built here, such as meshes, lights and sprites, read as null
            // and are left out, unlike M3G.
            Node child = (Node) readReference(Node.class);
            if (child != null) // null: a skipped object type
                group.children.addElement(child);
        }
    }

    private Object3D readReference(Class type) throws IOException {
        int index = readUInt32();
        if (index == 0)
            return null;
        if (index < 2 || index >= objects.size())
            throw new IOException("bad object index " + index);
        referenced.setElementAt(Boolean.TRUE, index);
        Object3D object = (Object3D) objects.elementAt(index);
        if (object != null && !type.isInstance(object))
            throw new IOException("object " + index + " is not a " + type.getName());
        return object;
    }

    private float[] readMatrix() throws IOException {
        float[] matrix = new float[16];
        for (int i = 0; i < 16; i++)
            matrix[i] = readFloat();
        return matrix;
    }

    private void skip(int n) throws IOException {
        if (n < 0 || pos + n > data.length)
            throw new IOException("unexpected end of data");
        pos += n;
    }

    private int readByte() throws IOException {
        if (pos >= data.length)
            throw new IOException("unexpected end of data");
        return data[pos++] & 0xFF;
    }

    private boolean readBoolean() throws IOException {
        int b = readByte();
        if (b > 1)
            throw new IOException("bad boolean " + b);
        return b == 1;
    }

    private int readUInt32() throws IOException {
        return readByte() | (readByte() << 8) | (readByte() << 16) | (readByte() << 24);
    }

    private float readFloat() throws IOException {
        return Float.intBitsToFloat(readUInt32());
    }

    private int adler32(int offset, int length) {
        int a = 1, b = 0;
        for (int i = offset; i < offset + length; i++) {
            a = (a + (data[i] & 0xFF)) % 65521;
            b = (b + a) % 65521;
        }
        return (b << 16) | a;
    }
}
