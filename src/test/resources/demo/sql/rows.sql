select rownum() as id, case when rownum() = 3 then null else rownum() * 10 end as amount,
case when rownum() = 2 then null else 'n' || rownum() end as name
from system_range(1, {count})
