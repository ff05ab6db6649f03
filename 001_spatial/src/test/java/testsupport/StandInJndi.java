package testsupport;

import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;

import standin.db.StandInDatabase;

/**
 * JNDI for tests: every jdbc/ name looks up a DataSource of the stand-in database, as the web
 * application's context.xml declares them; other names are not bound. Installed by use().
 */
public class StandInJndi implements InitialContextFactory {

    public static void use() {
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, StandInJndi.class.getName());
    }

    @Override
    public Context getInitialContext(Hashtable<?, ?> environment) {
        return (Context) Proxy.newProxyInstance(StandInJndi.class.getClassLoader(), new Class<?>[] {Context.class},
                (p, m, a) -> {
                    if (m.getName().equals("lookup")) {
                        if (String.valueOf(a[0]).contains("jdbc/"))
                            return StandInDatabase.getDataSource();
                        throw new NameNotFoundException(String.valueOf(a[0]));
                    }
                    return null;
                });
    }
}
