/*
 * Closes the configuration stream and then disconnects after a successful connect; an IOException
 * from close skips the disconnect and is ignored.
 */
package com.seltetec.vobilesyncapi.query;

import java.io.IOException;

final class ConnectedStreamCloser
  implements Runnable
{
  private ConnectListener owner;

  ConnectedStreamCloser(ConnectListener o)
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
