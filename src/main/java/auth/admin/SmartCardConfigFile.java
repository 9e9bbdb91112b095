package auth.admin;

/**
 * A smart card config file entry as getConfigFiles lists it.
 */
public class SmartCardConfigFile {
}
