package misc;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Category;
import org.apache.log4j.PropertyConfigurator;

/**
 * holds the log4j logger of the program
 */
public class LedriseLogger
{
  /** the logger used throughout the program */
  public static final Category log = Category.getInstance(LedriseLogger.class);
  static final String LOG_PROPERTIES_FILE = "log4j.properties";

  /**
   * log is usable at any time, but the properties file is applied only once an instance is
   * constructed.
   */
  public LedriseLogger()
  {
      this.initializeLogger();
      log.info("Log4J Logger is ready");
  }

  // the properties file is loaded relative to the working directory
    private void initializeLogger()
    {
        Properties logProperties = new Properties();

        try (FileInputStream in = new FileInputStream(LOG_PROPERTIES_FILE))
        {
            // The path is relative to the working directory.
            logProperties.load(in);
            PropertyConfigurator.configure(logProperties);
            log.info("Logger initialized.");
        }
        catch(IOException e)
        {
            // A missing or unreadable file is turned into an unchecked exception, so constructing
            // the logger fails.
            throw new RuntimeException("Unable to load logging property "
                    + LOG_PROPERTIES_FILE);
        }
    }
}
