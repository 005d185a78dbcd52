/*
 * Runnable that delivers one change result to each listener registered on a GCCampaignsProvider
 * when it runs.
 */
package ru.pelraro.mrgservice.gamecenter.campaigns;

import androidx.annotation.NonNull;

import java.util.LinkedList;

class ListenersNotifier implements Runnable {
  @NonNull final GCCampaignsProvider provider;
  final boolean changed;

  ListenersNotifier(@NonNull GCCampaignsProvider provider, boolean changed) {
    this.provider = provider;
    this.changed = changed;
  }

  @Override
  public void run() {
    LinkedList<CampaignsProvider.UpdateListener> list;
    synchronized (provider.listeners) {
      // Copying under the lock lets listeners be called without holding it, so a listener may
      // register another listener without ConcurrentModificationException.
      list = new LinkedList<>(provider.listeners);
    }

    for (CampaignsProvider.UpdateListener listener : list) {
      listener.onChanged(!provider.muted && changed);
    }
  }
}
