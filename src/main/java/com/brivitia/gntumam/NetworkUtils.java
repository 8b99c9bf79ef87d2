package com.brivitia.gntumam;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

final class NetworkUtils
{
	private NetworkUtils()
	{
	}

	/**
	 * True when a network interface other than loopback is up.
	 */
	static boolean isConnected()
	{
		try
		{
			final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

			// getNetworkInterfaces may return null when there are none.
			while (interfaces != null && interfaces.hasMoreElements())
			{
				final NetworkInterface networkInterface = interfaces.nextElement();

				// Any interface that is up and not loopback counts; reachability of a server is
				// not tested.
				if (networkInterface.isUp() && !networkInterface.isLoopback())
				{
					return true;
				}
			}
		}
		catch (SocketException e)
		{
			// no interfaces to be read: offline
		}

		return false;
	}
}
