package ch.schiller.services.spi.order;

import ch.schiller.ecg.pdms.dto.v1.WorkItemDTO.WorkItem;

/**
 * Stands in for the maker's library: takes the orders that the device receives, implemented by the
 * device application.
 */
public interface IOrderService {
  void orderReceived(WorkItem workItem);
}
