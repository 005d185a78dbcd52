package ru.pelraro.mrgservice;

class VersionChecker {
    /**
     * Checks if loaded MRGSDependencies framework has same version as MRGService
     * @return true if versions equal or MRGSDependencies is not present, false otherwise
     */
    static boolean isVersionCompatible(String mrgsVersion) {
        if (!ReflectionUtils.classExists("ru.pelraro.mrgsdependencies.MRGSDependenciesVersion")) {
            return true;
        }

        try {
            final String frameworkVersion = (String) ReflectionUtils.getStaticField("ru.pelraro.mrgsdependencies.MRGSDependenciesVersion", "FRAMEWORK_VERSION");
            return frameworkVersion != null && frameworkVersion.equals(mrgsVersion);
        } catch (Exception exception) {
            Logger.logErrorMessage("Error comparing MRGService and MRGSDependencies version", exception);
            return false;
        }
    }
}
