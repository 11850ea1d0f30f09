/*
 * Closes the configuration stream and then disconnects after a failed connect; an IOException from
 * close skips the disconnect and is ignored.
 */
package com.seltetec.vobilesyncapi.query;

import java.io.IOException;

final class FailedStreamCloser
  implements Runnable
{
  private ConnectListener owner;

  FailedStreamCloser(ConnectListener o)
  {
    owner = o;
  }

  public final void run()
  {
    try
    {
      owner.stream.close();
      owner.connection.disconnect();
    }
    catch (IOException e)
    {
    }
  }
}
