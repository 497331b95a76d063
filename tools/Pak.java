import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Hashtable;

/**
 * Build step: writes the pak that ResourceMaster.initPak reads. One entry for each pak-1 id in
 * Resources, taken from the file that Resources.initResNames() names under res/ (empty when absent):
 * a short count; then, for each entry, the hash of its file name, its offset and its length; then the bytes.
 * Usage: java -cp target/classes tools/Pak.java PROJECT_DIR OUT_PAK
 */
public class Pak {
    public static void main(String[] args) throws Exception {
        Class res = Class.forName("Resources");
        Method init = res.getDeclaredMethod("initResNames");
        init.setAccessible(true);
        init.invoke(null);
        Field f = res.getDeclaredField("resourceNames");
        f.setAccessible(true);
        Hashtable names = (Hashtable) f.get(null);

        int count = 0;
        for (Object id : names.keySet())
            if ((((Integer) id) >> 16) == 1)
                count = Math.max(count, (((Integer) id) & 0xffff) + 1);

        String[] name = new String[count];
        byte[][] data = new byte[count][];
        for (Object id : names.keySet()) {
            int i = (Integer) id;
            if ((i >> 16) != 1)
                continue;
            String[] entry = (String[]) names.get(id);
            File file = new File(args[0], entry[1] + "/" + entry[0]);
            name[i & 0xffff] = entry[0];
            data[i & 0xffff] = file.exists() ? Files.readAllBytes(file.toPath()) : new byte[0];
        }

        DataOutputStream out = new DataOutputStream(new FileOutputStream(args[1]));
        out.writeShort(count);
        int offset = 0;
        for (int i = 0; i < count; i++) {
            out.writeInt(name[i] == null ? 0 : name[i].hashCode());
            out.writeInt(offset);
            out.writeInt(data[i] == null ? 0 : data[i].length);
            offset += data[i] == null ? 0 : data[i].length;
        }
        for (int i = 0; i < count; i++)
            if (data[i] != null)
                out.write(data[i]);
        out.close();
    }
}
