/*
 * Takes a one-time snapshot of two CPU figures from the metrics service, and the getters only
 * return the stored numbers. Each figure is -1.0 when the service is null or the series value is
 * not a Number.
 */
package com.valbevan.fusionreactor.guard.internal;

import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.metro.api.metrics.Metric;

import java.util.List;

public class CPUCollector
{
	private final double system;
	private final double instance;

	public CPUCollector(IMetro metroService)
	{
		if( metroService == null )
		{
			this.system = -1.0;
			this.instance = -1.0;
			return;
		}

		// Only a list of exactly one value is used; an empty list, for instance, falls through to
		// -1.0.
		List<? extends Metric<?>> discreteValues = metroService.getSeries("/com/valbevan/fusionreactor/apm/cpu/all/instance").getDiscreteValues(1);
		if( discreteValues.size() == 1 )
		{
			Object value = discreteValues.get(0).getValue();
			if( value instanceof Number )
			{
				this.instance = ((Number) value).doubleValue();
			}
			else
			{
				this.instance = -1.0;
			}
		}
		else
		{
			this.instance = -1.0;
		}

		// The total series fills system in the same way that the instance series filled instance
		// above.
		discreteValues = metroService.getSeries("/com/valbevan/fusionreactor/apm/cpu/all/total").getDiscreteValues(1);
		if( discreteValues.size() == 1 )
		{
			Object value = discreteValues.get(0).getValue();
			if( value instanceof Number )
			{
				this.system = ((Number) value).doubleValue();
			}
			else
			{
				this.system = -1.0;
			}
		}
		else
		{
			this.system = -1.0;
		}
	}

	public double getSystem()
	{
		return system;
	}

	public double getInstance()
	{
		return instance;
	}
}
