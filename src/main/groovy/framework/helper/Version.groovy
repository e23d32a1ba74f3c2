/*
 * Exposes one framework-wide version string through a static field on Version.
 */
package framework.helper

class Version {
    /**
     * Declared static but not final, so any code can reassign it.
     */
    static String VERSION = '2.02.4-B154'
}
