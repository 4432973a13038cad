select rownum() as id, rownum() * 10 as amount, case when rownum() = 2 then null else 'n' || rownum() end as name
from system_range(1, {count})
