package com.obretor.push;

import java.util.List;

import unnamed.PushWorker;

/**
 * stops the service's work when no app is registered any more
 */
final class ServiceListener implements PushListener {
    private final PushServiceImpl service;

    ServiceListener(PushServiceImpl service) {
        this.service = service;
    }

    @Override
    public void onChanged() {
        List<AppRegistration> apps = HostStore.allApps();
        if (apps == null || apps.isEmpty()) {
            service.stopWorkerThread();
            PushWorker.stopWork();
        }
    }
}
