package ru.pelraro.mrgservice;

class StatusUpdateRunnable implements Runnable {
    final MRGService owner;

    StatusUpdateRunnable(MRGService service) {
        owner = service;
    }

    @Override
    public void run() {
        final ApplicationSession appSession = ApplicationSession.getInstance();
        if (appSession.registerApplication()) {
            Metrics.addMetric(-1, 1, 0, 1);

            MRGService.instance.conversionTracker.reportFirstRun();
        } else {
            if (appSession.checkEffectiveRegistration()) {
                MRGService.instance.conversionTracker.reportEffectiveRegistration();
            }

            // 3 on the first run in this process, 2 afterwards
            Metrics.addMetric(-1, 1, 0,
                    owner.sessionToken == null ? 3 : 2);
        }
        owner.sessionToken = new Object();
    }
}
