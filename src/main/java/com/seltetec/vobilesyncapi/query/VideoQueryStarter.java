/*
 * Starts the video half of a two-part query once the first query is delivered. It builds a video
 * QueryConfiguration from the stored parameter and the manager's sync configuration, logs it, and
 * starts it through ConnectionManager.startQuery with a QueryStartListener that later joins both
 * queries. An error moves the manager straight to ERROR, without the cleanup that
 * QueryStartListener does.
 */
package com.seltetec.vobilesyncapi.query;

import com.seltetec.vobilesyncapi.QueryParameter;
import com.seltetec.vobilesyncapi.VobileSyncError;
import com.seltetec.vobilesyncapi.VobileSyncQuery;
import com.seltetec.vobilesyncapi.VobileSyncQueryActivityCallbacks;
import com.seltetec.vobilesyncapi.VobileSyncQueryType;
import com.seltetec.vobilesyncapi.utilities.config.QueryConfiguration;
import com.seltetec.vobilesyncapi.utilities.logging.LogResponse;

final class VideoQueryStarter
  implements ConnectionManager.QueryListener
{
  /**
   * manager, configuration and callbacks are package-visible so QueryStartListener can read them
   * when it builds the composite query.
   */
  final ConnectionManager manager;
  private QueryParameter parameter;
  final QueryConfiguration configuration;
  final VobileSyncQueryActivityCallbacks callbacks;

  VideoQueryStarter(ConnectionManager m, QueryParameter parameter, QueryConfiguration config, VobileSyncQueryActivityCallbacks callbackSet)
  {
    this.manager = m;
    this.parameter = parameter;
    this.configuration = config;
    this.callbacks = callbackSet;
  }

  public final void onQuery(VobileSyncQuery query)
  {
    if (this.manager.syncConfiguration != null)
    {
      VobileSyncQueryType videoType = VobileSyncQueryType.VobileSyncQueryTypeVideo;
      // This local hides the configuration field; the composite query is built from the field's
      // constructor value, not from this video configuration.
      QueryConfiguration configuration = QueryConfiguration.build(videoType, this.parameter, this.manager.syncConfiguration.getQuery(videoType));
      LogResponse.createQuery(videoType, configuration);

      ConnectionManager.startQuery(manager, configuration, new QueryStartListener(this, query));
    }
  }

  public final void onError(VobileSyncError error)
  {
    this.manager.setState(ConnectionManager.ConnectionState.ERROR, error);
  }
}
