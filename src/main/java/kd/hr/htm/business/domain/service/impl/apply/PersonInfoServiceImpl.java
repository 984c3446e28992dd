/*
 * Reads the person card fields from employment files (hspm_ermanfile). A file carries the position
 * type, references to its position, standard position and job (answered by name), and two entry
 * collections, superiorinfo and chargeinfo, whose rows hold a name and a headsculpture.
 */
package kd.hr.htm.business.domain.service.impl.apply;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.htm.business.domain.repository.CommonRepository;
import kd.hr.htm.business.domain.service.apply.IPersonInfoService;

public class PersonInfoServiceImpl implements IPersonInfoService {

    @Override
    public List<Map<String, Object>> getPersonCardFileds(List<Long> ermanfileIds) {
        DynamicObject[] ermanFiles = CommonRepository.queryDynamicObjectByPks("hspm_ermanfile",
                "apositiontype,position,stdposition,job,superiorinfo,chargeinfo", ermanfileIds.toArray());
        List<Map<String, Object>> cards = new ArrayList<>(ermanFiles.length);
        for (DynamicObject ermanFile : ermanFiles) {
            Map<String, Object> card = new HashMap<>(8);
            card.put("apositiontype", ermanFile.getString("apositiontype"));
            card.put("position", ermanFile.getString("position.name"));
            card.put("stdposition", ermanFile.getString("stdposition.name"));
            card.put("job", ermanFile.getString("job.name"));
            // 上级、负责人
            card.put("superiorinfo", toPersonList(ermanFile, "superiorinfo"));
            card.put("chargeinfo", toPersonList(ermanFile, "chargeinfo"));
            cards.add(card);
        }
        return cards;
    }

    private List<Map<String, Object>> toPersonList(DynamicObject ermanFile, String entryName) {
        List<Map<String, Object>> persons = new ArrayList<>();
        for (DynamicObject row : ermanFile.getDynamicObjectCollection(entryName)) {
            Map<String, Object> person = new HashMap<>(4);
            person.put("name", row.getString("name"));
            person.put("headsculpture", row.getString("headsculpture"));
            persons.add(person);
        }
        return persons;
    }
}
