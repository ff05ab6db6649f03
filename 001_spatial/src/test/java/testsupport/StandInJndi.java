/*
 * Makes JNDI look-ups in tests return the DataSource of StandInDatabase for each resource name
 * declared in the web application's context.xml. use() sets the JVM-wide initial context factory
 * property, so every later new InitialContext() calls getInitialContext. That method fills NAMES
 * once and returns a dynamic proxy Context whose lookup checks the name against that set.
 */
package testsupport;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;

import standin.db.StandInDatabase;

/**
 * JNDI for tests: the names that the web application's META-INF/context.xml declares look up a
 * DataSource of the stand-in database, as they do in Tomcat; other names are not bound. Installed by use().
 */
public class StandInJndi implements InitialContextFactory {

    /**
     * Shared by all contexts and filled at most once; if context.xml declares no Resource, the set
     * stays empty and the file is read again for every new context.
     */
    private static final Set<String> NAMES = new HashSet<>();

    public static void use() {
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, StandInJndi.class.getName());
    }

    @Override
    public Context getInitialContext(Hashtable<?, ?> environment) throws NameNotFoundException {
        synchronized (NAMES) {
            if (NAMES.isEmpty()) {
                try {
                    // Only a Resource tag whose first attribute is name in double quotes matches,
                    // so <Resource name="jdbc/a" ...> adds jdbc/a to the set.
                    Matcher m = Pattern.compile("<Resource name=\"([^\"]+)\"")
                            .matcher(Files.readString(Paths.get("src/main/webapp/META-INF/context.xml")));
                    while (m.find())
                        NAMES.add(m.group(1));
                } catch (IOException e) {
                    throw new NameNotFoundException(e.toString());
                }
            }
        }
        return (Context) Proxy.newProxyInstance(StandInJndi.class.getClassLoader(), new Class<?>[] {Context.class},
                (p, m, a) -> {
                    if (m.getName().equals("lookup")) {
                        if (NAMES.contains(String.valueOf(a[0])))
                            return StandInDatabase.getDataSource();
                        throw new NameNotFoundException(String.valueOf(a[0]));
                    }
                    return null;
                });
    }
}
